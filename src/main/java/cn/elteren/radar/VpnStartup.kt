/*
 * Sorts one poll of the VPN startup state into a result.
 */
package cn.elteren.radar

// 仅当请求标识一致且连接已建立时才算成功，30 秒后超时。
object VpnStartup {
    enum class Result { WAIT, CONNECTED, FAILED, TIMEOUT }

    fun evaluate(
        request: String,
        observed: String,
        active: Boolean,
        error: String?,
        elapsed: Long,
    ): Result {
        // A live connection wins over an error, and neither counts unless observed equals a
        // non-empty request.
        if (request.isNotEmpty() && observed == request) {
            if (active) return Result.CONNECTED
            if (error != null) return Result.FAILED
        }
        // At exactly 30 000 elapsed, the result is already TIMEOUT.
        return if (elapsed >= 30_000) Result.TIMEOUT else Result.WAIT
    }
}
