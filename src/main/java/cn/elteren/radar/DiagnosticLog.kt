package cn.elteren.radar

import android.content.Context
import java.io.File
import org.json.JSONObject

// 诊断事件逐行写入应用文件目录下的 diagnostic.log，每行一个 JSON 对象。
object DiagnosticLog {
    @Volatile private var file: File? = null

    fun init(context: Context) {
        file = File(context.filesDir, "diagnostic.log")
    }

    /** Events recorded before init, or that fail to write, are dropped. */
    @Synchronized
    fun record(event: String, data: JSONObject = JSONObject()) {
        val target = file ?: return
        runCatching { target.appendText(data.put("event", event).put("at", System.currentTimeMillis()).toString() + "\n") }
    }
}
