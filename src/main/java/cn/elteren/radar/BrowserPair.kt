/*
 * Runs a browser sign-in handshake against the cloud pairing endpoint. begin generates a secret
 * verifier, sends only its hash, and returns an instance carrying the server's pair id. The caller
 * then calls poll repeatedly: it returns null while the browser side is pending and returns the
 * profile JSON once approved. Pairing lapses five minutes after begin. Both steps make blocking
 * HTTP calls.
 */
package cn.elteren.radar

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

class BrowserPair private constructor(
    val id: String,
    private val verifier: String,
) {
    /**
     * Monotonic timestamp of creation, so wall-clock changes cannot extend or cut short the
     * five-minute window.
     */
    private val started = SystemClock.elapsedRealtime()

    companion object {
        fun begin(nodeId: String): BrowserPair {
            // Random verifier kept locally; only its SHA-256 hash is sent as the challenge
            val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // Challenge is the lowercase hex SHA-256 of the verifier's UTF-8 hex text. The server
            // can later match it against the verifier revealed in poll.
            val challenge = MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            val (status, body) = post("begin", JSONObject()
                .put("challenge", challenge)
                .put("client_version", BuildConfig.VERSION_CODE)
                .put("node", nodeId))
            // Any non-200 throws IllegalStateException with the server's detail text, or a
            // fallback message embedding the status.
            if (status != 200) {
                error(body.optString("detail", "浏览器登录服务未就绪（$status）"))
            }
            return BrowserPair(body.getString("pair_id"), verifier)
        }

        // Returns the status with the parsed body. The body becomes an empty JSONObject when the
        // stream is absent or not JSON, so callers' getString calls fail on missing keys.
        private fun post(action: String, body: JSONObject): Pair<Int, JSONObject> {
            val connection = URL("https://cloud.example/api/mobile/pair/$action")
                .openConnection() as HttpURLConnection
            try {
                connection.apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                    // Redirects are not followed, so a 3xx surfaces as an unexpected status.
                    instanceFollowRedirects = false
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                val data = body.toString().toByteArray(Charsets.UTF_8)
                connection.setFixedLengthStreamingMode(data.size)
                connection.outputStream.use { it.write(data) }
                val status = connection.responseCode
                // Error responses are read from errorStream so server detail messages reach begin.
                // It may be null, which yields an empty body.
                val stream = if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                val response = stream?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val size = input.read(buffer)
                        if (size < 0) break
                        // Bodies over 32 KiB abort with IllegalStateException.
                        check(output.size() + size <= 32 * 1024)
                        output.write(buffer, 0, size)
                    }
                    output.toString(Charsets.UTF_8.name())
                } ?: ""
                return status to (runCatching { JSONObject(response) }.getOrNull() ?: JSONObject())
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * True once 300000 ms have passed since construction.
     */
    fun expired(): Boolean = SystemClock.elapsedRealtime() - started >= 5 * 60_000L

    fun poll(): String? {
        check(!expired()) { "浏览器登录已过期" }
        val (status, body) = post("poll", JSONObject()
            .put("pair_id", id)
            .put("verifier", verifier))
        // 202 means still waiting, so the caller should poll again later.
        if (status == 202) return null
        if (status != 200) error("浏览器登录状态异常：$status")
        val profileJson = body.getJSONObject("profile").toString()
        val profile = CloudProfile.parse(profileJson)
        // Accepts the profile only if it names this service's base URL and clientGeneration is at
        // least 34. Otherwise it throws with no message.
        check(
            profile.publicUrl == "https://cloud.example" &&
                profile.clientGeneration >= 34
        )
        return profileJson
    }
}
