package cn.elteren.radar

object ConnectionRules {
    /**
     * The relay token goes out as US-ASCII behind a one-byte length, so it must be 1..255
     * printable ASCII characters.
     */
    fun token(token: String): String {
        require(token.length in 1..255 && token.all { it in '!'..'~' }) { "设备认证配置无效" }
        return token
    }
}
