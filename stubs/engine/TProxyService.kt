/*
 * Stand-in for the native tunnel engine (hev.htproxy.TProxyService, a JNI library on a device),
 * compiled with the app. It reads the engine config, refuses a missing one or one without a
 * socks5 address and port, keeps a running flag, and reports zero counters: it forwards nothing.
 */
package hev.htproxy

import java.io.File

object TProxyService {
    @Volatile private var running = false

    @JvmStatic
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        val config = File(configPath)
        val socks5 = if (config.isFile) config.readLines().dropWhile { it.trim() != "socks5:" }.drop(1).takeWhile { it.startsWith(" ") } else emptyList()
        fun value(key: String) = socks5.map { it.trim() }.firstOrNull { it.startsWith("$key:") }?.removePrefix("$key:")?.trim()?.trim('\'')
        running = fd >= 0 && !value("address").isNullOrEmpty() && value("port")?.toIntOrNull() in 1..65535
        return running
    }

    @JvmStatic
    fun TProxyStopService() {
        running = false
    }

    @JvmStatic
    fun TProxyIsRunning(): Boolean = running

    @JvmStatic
    fun TProxyGetStats(): LongArray? = if (running) LongArray(4) else null
}
