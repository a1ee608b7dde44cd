package cn.elteren.radar

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.time.Duration
import kotlin.concurrent.thread
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A local HTTPS server for the app's fixed host names (src/test/hosts points them at 127.0.0.1). */
object TestHosts {
    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("cloud.example")
        .addSubjectAlternativeName("radar.example")
        .addSubjectAlternativeName("radar-app.example")
        .build()

    /** The host's part: the app's connections trust the server's certificate. */
    fun serve(handler: (RecordedRequest) -> MockResponse): MockWebServer {
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        return MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handler(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /**
     * A SOCKS5 node on 127.0.0.1: it answers each expected request with its reply, closes on any
     * other bytes, and after the last step holds the connection until the client closes it.
     */
    fun socksNode(vararg steps: Pair<ByteArray, ByteArray>): ServerSocket {
        val node = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            runCatching {
                node.accept().use { socket ->
                    val input = DataInputStream(socket.getInputStream())
                    for ((request, reply) in steps) {
                        if (!ByteArray(request.size).also(input::readFully).contentEquals(request)) return@thread
                        socket.getOutputStream().write(reply)
                    }
                    while (input.read() >= 0) continue
                }
            }
        }
        return node
    }

    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun reply(body: String, code: Int = 200) = MockResponse.Builder().code(code).body(body).build()

    fun profile(publicUrl: String, host: String = "127.0.0.1", port: Int = 1080) =
        """{"public_url":"$publicUrl","client_generation":34,"license_token":"license-token-0123456789","relay_token":"relay-token-01",
            "nodes":[{"id":"n1","name":"上海一号","host":"$host","port":$port,"room_id":"r1"},{"id":"n2","name":"广州二号","host":"node2.example","port":2080,"room_id":"r2"}]}"""

    /** Runs the main looper, its clock about at the pace of real time, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            Thread.sleep(20)
        }
    }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts(view: View) = views(view).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun View.withText(text: String) = views(this).first { it is TextView && it.text.toString() == text }

    /** Whether the latest dialog shows a text that holds this one. */
    fun dialogShows(text: String) =
        (ShadowDialog.getLatestDialog() as? LightDialog)?.let { dialog -> texts(dialog.window!!.decorView).any { text in it } } == true

    fun LightDialog.press(label: String) = actions.withText(label).performClick()
}
