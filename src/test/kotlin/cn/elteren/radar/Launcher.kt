package cn.elteren.radar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.decodeCertificatePem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs MainActivity in Robolectric, the app's host here, doing only the host's part.
 * It trusts the stand-in server's certificate (-Dradar.cert), lets the startup requests finish,
 * prints what the home screen and its dialogs show and writes target/home.png. start.sh runs it;
 * the plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        System.getProperty("radar.cert")?.let {
            HttpsURLConnection.setDefaultSSLSocketFactory(
                HandshakeCertificates.Builder().addTrustedCertificate(File(it).readText().decodeCertificatePem()).build().sslSocketFactory()
            )
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        } while (Thread.getAllStackTraces().keys.any { it.name.startsWith("radar-") })
        shadowOf(Looper.getMainLooper()).idle()
        println("== home screen")
        TestHosts.texts(activity.window.decorView).filter { it.isNotBlank() }.forEach(::println)
        shot(activity.window.decorView, "home")
        ShadowDialog.getShownDialogs().forEachIndexed { index, dialog ->
            println("== dialog ${index + 1}")
            TestHosts.texts(dialog.window!!.decorView).filter { it.isNotBlank() }.forEach(::println)
            shot(dialog.window!!.decorView, "dialog-${index + 1}")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast\n$it") }
    }

    private fun shot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(screenshot target/$name.png)")
    }
}
