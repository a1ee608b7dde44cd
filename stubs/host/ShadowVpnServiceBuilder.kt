/*
 * Stand-in for the device's TUN interface under Robolectric (the app's host here), registered in
 * robolectric.properties. Robolectric's VpnService.Builder cannot parse String addresses, has no
 * package manager behind addAllowedApplication and never establishes. This shadow hands the
 * String overloads to the InetAddress ones, refuses a package that is not installed as a device
 * does, and establishes the end of a pipe in place of the TUN device.
 */
package cn.elteren.radar.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0) // throws PackageManager.NameNotFoundException
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (device, other) = ParcelFileDescriptor.createPipe()
        other.close()
        return device
    }
}
