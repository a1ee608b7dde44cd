package cn.elteren.radar

import java.net.URI

// 只允许与来源同主机、同端口的 HTTPS 地址。
object WebNavigation {
    /**
     * Decides whether a navigation target stays on the approved origin.
     */
    fun allowed(url: String, origin: String) = runCatching {
        val target = URI(url)
        val approved = URI(origin)
        // A missing port counts as 443, so an explicit 443 and no port are equal. The origin's own
        // scheme is not checked.
        target.scheme == "https" &&
            target.host == approved.host &&
            target.userInfo == null &&
            (if (target.port == -1) 443 else target.port) == (if (approved.port == -1) 443 else approved.port)
    }.getOrDefault(false)
}
