/*
 * Process-wide flag: shouldShow stays true until acknowledge; reset re-arms it.
 */
package cn.elteren.radar

object AnnouncementSession {
    private var acknowledged = false

    fun shouldShow(): Boolean = !acknowledged

    fun acknowledge() {
        acknowledged = true
    }

    fun reset() {
        acknowledged = false
    }
}
