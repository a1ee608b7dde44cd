/*
 * Measures a FrameLayout to a fixed height. That height is the larger of activity.dp(76) and 76
 * times scaledDensity, unless the parent demands an exact size.
 */
package cn.elteren.radar

import android.widget.FrameLayout

class MapButtonLayout(private val activity: MainActivity) : FrameLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // scaledDensity includes the user's font scale, so larger system text makes the layout
        // taller.
        val minHeight = maxOf(activity.dp(76), (76 * resources.displayMetrics.scaledDensity).toInt())
        val measuredHeight = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.AT_MOST -> minOf(MeasureSpec.getSize(heightMeasureSpec), minHeight)
            else -> minHeight
        }
        // Children are measured against this exact height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
    }
}
