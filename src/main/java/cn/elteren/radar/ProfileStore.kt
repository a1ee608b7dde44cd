package cn.elteren.radar

import android.content.Context

// 云端配置以原始 JSON 保存，读取时重新解析。
class ProfileStore(context: Context) {
    private val preferences = context.getSharedPreferences("cloud-profile", Context.MODE_PRIVATE)

    /** Parses first, so JSON that is not a valid profile throws and stores nothing. */
    fun save(json: String): CloudProfile = CloudProfile.parse(json).also {
        preferences.edit().putString("profile", json).commit()
    }

    fun load(): CloudProfile? = preferences.getString("profile", null)?.let { runCatching { CloudProfile.parse(it) }.getOrNull() }

    fun clear() {
        preferences.edit().remove("profile").commit()
    }
}
