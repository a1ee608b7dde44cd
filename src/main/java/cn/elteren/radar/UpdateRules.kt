/*
 * Holds the version, hash, signer and URL checks that an update must pass.
 */
package cn.elteren.radar

import java.net.URI

// 版本号须递增且不超过上限，远端地址只能是 HTTPS。
object UpdateRules {
    /**
     * Equal versions are not newer: installed 5 with target 5 gives false.
     */
    fun newer(installed: Long, target: Long) = target > installed && target <= 2_100_000_000L

    // 空哈希视为有效，否则须匹配哈希格式。
    fun validHash(value: String) = value.isEmpty() || value.matches(Regex("[0-9a-fA-F]{64}"))

    // 签名证书集合须非空且完全一致。
    fun matchesSigner(installed: Set<String>, downloaded: Set<String>) =
        installed.isNotEmpty() && installed == downloaded

    fun httpsUrl(value: String) = runCatching {
        val url = URI(value)
        // The scheme match is case-sensitive, and any parse error gives false.
        url.scheme == "https" && !url.host.isNullOrBlank() && url.userInfo == null && url.fragment == null
    }.getOrDefault(false)
}
