/*
 * Builds a modal dialog in code. It is a rounded gradient card holding a header, a scrollable
 * message, an optional progress bar with a details line, and a row of buttons aligned to the end.
 * The constructor assembles the views once. Callers then chain action() to add buttons and call
 * show(), which sizes the window from the measured content. For download dialogs they call
 * downloadProgress() repeatedly. Each button added by action() dismisses the dialog before running
 * its callback, and notice() builds, wires and shows a one-button dialog in one call.
 */
package cn.elteren.radar

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

/**
 * A lightweight dialog with a styled header, a scrollable message, an optional download progress
 * section and a row of action buttons.
 */
class LightDialog(
    private val activity: Activity,
    title: String,
    message: String,
    progress: Boolean = false
) : Dialog(activity) {
    /**
     * Shared by the progress tint and the text of secondary buttons.
     */
    private val teal = Color.rgb(0, 117, 112)

    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(24), dp(22), dp(18))
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.rgb(244, 250, 252), Color.rgb(218, 234, 241))).apply {
            cornerRadius = dp(26).toFloat()
            setStroke(dp(1), Color.rgb(183, 210, 219))
        }
    }
    val messageView = TextView(activity).apply {
        text = message
        textSize = 15f
        setTextColor(Color.rgb(66, 84, 96))
        setLineSpacing(dp(5).toFloat(), 1f)
        setTextIsSelectable(true)
    }
    val contentScroll = ScrollView(activity).apply {
        isFillViewport = false
        isVerticalScrollBarEnabled = true
        addView(messageView, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
    /**
     * Starts indeterminate, and is GONE unless the progress flag is set, so it takes no layout
     * space in plain notices.
     */
    val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        isIndeterminate = true
        progressTintList = ColorStateList.valueOf(teal)
        visibility = if (progress) View.VISIBLE else View.GONE
    }
    val details = TextView(activity).apply {
        textSize = 13f
        setTextColor(Color.rgb(78, 103, 118))
        setLineSpacing(dp(3).toFloat(), 1f)
        visibility = if (progress) View.VISIBLE else View.GONE
        // Placeholder shown until the first downloadProgress() call replaces it.
        text = "正在连接下载服务器…"
    }
    val actions = LinearLayout(activity).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }

    init {
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(18))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.rgb(17, 48, 70), Color.rgb(27, 89, 105))).apply { cornerRadius = dp(18).toFloat() }
        }
        header.addView(TextView(activity).apply {
            text = if (progress) "Acme  /  SOFTWARE UPDATE" else "Acme  /  NOTICE"
            textSize = 10f
            letterSpacing = .08f
            setTextColor(Color.rgb(231, 200, 143))
        })
        header.addView(TextView(activity).apply {
            text = title
            textSize = 22f
            setTextColor(Color.rgb(246, 251, 253))
            setTypeface(null, Typeface.BOLD)
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(9) })

        // The order of addView calls is the top-to-bottom order of the card.
        body.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(18) })
        // Long messages get a scrollable region that takes the remaining height.
        body.addView(contentScroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        body.addView(progressBar, LinearLayout.LayoutParams(MATCH_PARENT, dp(12)).apply { topMargin = dp(14) })
        body.addView(details, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        body.addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(18) })
        setContentView(body)
        // The transparent window background lets the card's rounded corners show instead of the
        // default dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setDimAmount(0.25f)
    }

    /**
     * Rounds to the nearest pixel, e.g. density 2.75 gives dp(22) = (60.5 + 0.5) = 61.
     */
    private fun dp(n: Int): Int = (n * activity.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Returns this so calls can be chained; buttons are appended left to right in call order, each
     * with an 8dp left gap.
     */
    fun action(label: String, primary: Boolean = true, callback: () -> Unit): LightDialog {
        val button = TextView(activity).apply {
            text = label
            textSize = 15f
            gravity = Gravity.CENTER
            minimumHeight = dp(48)
            setPadding(dp(20), dp(12), dp(20), dp(12))
            setTypeface(null, Typeface.BOLD)
            setTextColor(if (primary) Color.WHITE else teal)
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                if (primary) intArrayOf(Color.rgb(0, 112, 111), Color.rgb(22, 144, 143))
                else intArrayOf(Color.rgb(229, 241, 244), Color.rgb(213, 231, 237))
            ).apply {
                cornerRadius = dp(14).toFloat()
                setStroke(dp(1), if (primary) Color.rgb(45, 154, 154) else Color.rgb(190, 212, 220))
            }
            // Dismissing first lets the callback open another dialog without this one staying on
            // screen.
            setOnClickListener { dismiss(); callback() }
        }
        actions.addView(button, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(8) })
        return this
    }

    override fun show() {
        // super.show() comes first so the window exists before setLayout is applied.
        super.show()
        val metrics = activity.resources.displayMetrics
        // E.g. a 1080x2000 px screen at density 3 gives width = min(1080 - 96, 1320) = 984.
        val width = minOf(metrics.widthPixels - dp(32), dp(440))
        // Keep a vertical reserve so the dialog never fills the whole screen height.
        val maxHeight = metrics.heightPixels - dp(112)
        // Measures with exact width and unbounded height to get the content's natural height.
        body.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Prefer the natural size, but never exceed the screen reserve; use at least 260dp when it fits.
        val wantedHeight = minOf(maxHeight, body.measuredHeight)
        // On the same screen maxHeight = 1664 and this floor = 780, so a natural height of 500 is
        // raised to 780.
        val minimumHeight = minOf(maxHeight, dp(260))
        window?.setLayout(width, wantedHeight.coerceAtLeast(minimumHeight))
    }

    fun downloadProgress(value: DownloadProgress) {
        // A total of zero or less means the size is unknown, so the bar animates without a value.
        progressBar.isIndeterminate = value.total <= 0
        // E.g. 5 MB of 20 MB gives 25. The clamp keeps the result in 0..100 even if downloaded
        // passes total.
        if (value.total > 0) progressBar.progress = (value.downloaded * 100 / value.total).toInt().coerceIn(0, 100)
        val percent = if (value.total > 0) "${progressBar.progress}%" else "准备中"
        // Remaining seconds = bytes left / speed, e.g. 6,000,000 bytes at 50,000 B/s = 120 s,
        // shown as 2 minutes 0 seconds.
        val left = if (value.bytesPerSecond > 0 && value.total > value.downloaded)
            ((value.total - value.downloaded) / value.bytesPerSecond).toLong().let { seconds ->
                if (seconds >= 60) "约 ${seconds / 60} 分 ${seconds % 60} 秒" else "约 $seconds 秒"
            }
            else "计算中"
        // Three lines: percent with downloaded and total size, then speed and time left, then the
        // caller's status text.
        details.text = "$percent   ${bytes(value.downloaded)} / ${if (value.total > 0) bytes(value.total) else "未知大小"}\n${bytes(value.bytesPerSecond.toLong())}/秒 · 剩余 $left\n${value.status}"
    }

    companion object {
        /**
         * Uses MB from 1048576 bytes up, e.g. 3145728 gives "3.00 MB" and 1536 gives "1.5 KB".
         * Locale.US keeps a dot as the decimal separator.
         */
        fun bytes(n: Long): String = if (n >= 1048576) String.format(Locale.US, "%.2f MB", n / 1048576.0)
            else String.format(Locale.US, "%.1f KB", n / 1024.0)

        fun notice(activity: Activity, title: String, message: String, label: String = "我知道了", callback: () -> Unit = {}): LightDialog =
            LightDialog(activity, title, message).action(label, callback = callback).also { it.show() }
    }
}
