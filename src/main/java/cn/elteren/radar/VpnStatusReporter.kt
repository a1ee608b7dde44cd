/*
 * Posts one node's connected flag to a server endpoint from a single background thread, repeating
 * 5 seconds after each send ends. stop cancels the repeat and queues one disconnected report on
 * that same thread, so the report runs after any send already in progress. The executor is then
 * shut down, so the reporter cannot be started again.
 */
package cn.elteren.radar

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// 每 5 秒上报一次连接状态，停止时补报一次断开。
class VpnStatusReporter {
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var pending: ScheduledFuture<*>? = null
    @Volatile private var stopped = false

    /**
     * With a blank license token nothing is scheduled, and a second start replaces the earlier
     * schedule.
     */
    fun start(profile: CloudProfile, node: CloudNode, connected: () -> Boolean) {
        if (profile.licenseToken.isBlank()) return
        pending?.cancel(false)
        // A send that races with stop reports false.
        pending = worker.scheduleWithFixedDelay(
            { if (!stopped) send(profile, node, connected() && !stopped) },
            0,
            5,
            TimeUnit.SECONDS,
        )
    }

    fun stop(profile: CloudProfile?, node: CloudNode?) {
        // Calling stop again does nothing.
        if (stopped) return
        stopped = true
        pending?.cancel(false)
        if (profile != null && node != null) worker.execute { send(profile, node, false) }
        worker.shutdown()
    }

    private fun send(profile: CloudProfile, node: CloudNode, connected: Boolean) {
        // Errors are swallowed, so one failed request does not end the repeating schedule.
        runCatching {
            val connection = URL(profile.publicUrl.trimEnd(*charArrayOf()) + "/api/mobile/vpn-state")
                .openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 3_000
                connection.readTimeout = 3_000
                connection.instanceFollowRedirects = false
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Authorization", "Bearer ${profile.licenseToken}")
                connection.setRequestProperty("X-Radar-Device-Token", profile.relayToken)
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject()
                    .put("node_id", node.id)
                    .put("connected", connected)
                    .toString()
                val bytes = body.toByteArray()
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
                // Reading the status code finishes the request, and the response body is ignored.
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        }
    }
}
