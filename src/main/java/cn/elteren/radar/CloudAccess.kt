/*
 * Sends authenticated JSON GET requests to the cloud service and checks that a profile's license
 * is still active. 401 and 403 are mapped to AuthFailure so callers can tell a sign-in problem
 * from a plain outage. The update check just hands off to CloudUpdates.
 */
package cn.elteren.radar

import android.app.Activity
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object CloudAccess {
    class AuthFailure(message: String) : IllegalStateException(message)

    /**
     * No request method is set, so HttpURLConnection issues a GET. The Authorization header is
     * added only when a token is given.
     */
    fun request(path: String, token: String? = null): JSONObject {
        val connection = URL("https://cloud.example$path").openConnection() as HttpURLConnection
        try {
            connection.apply {
                connectTimeout = 8000
                readTimeout = 15000
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            val code = connection.responseCode
            if (code == 401 || code == 403) throw AuthFailure("登录已失效，请进入战术地图重新登录")
            if (code != 200) error("云端暂不可用（$code），请稍后重试")
            val text = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val size = input.read(buffer)
                    if (size < 0) break
                    // Response bodies over 64 KiB abort with IllegalStateException.
                    check(output.size() + size <= 64 * 1024)
                    output.write(buffer, 0, size)
                }
                output.toString(Charsets.UTF_8.name())
            }
            // A body that is not a JSON object throws JSONException.
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    fun validate(profile: CloudProfile) {
        // Tokens outside 16..512 characters fail before any network call.
        check(profile.licenseToken.length in 16..512) { "请先登录已激活的账号" }
        val me = request("/api/me", profile.licenseToken)
        // optLong gives 0 for missing fields, so an absent server_time fails. Expiry must be
        // strictly later: expires 1000 with server 999 passes, while 1000 and 1000 fails.
        if (me.optLong("license_expires_at") <= me.optLong("server_time") || me.optLong("server_time") <= 0) {
            throw AuthFailure("账号未激活或已到期，请使用卡密激活后登录")
        }
    }

    fun checkUpdate(activity: Activity) {
        CloudUpdates.start(activity)
    }
}
