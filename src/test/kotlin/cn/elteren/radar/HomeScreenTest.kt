package cn.elteren.radar

import android.view.View
import cn.elteren.radar.TestHosts.press
import cn.elteren.radar.TestHosts.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Test
    fun startShowsStatusConnectAndMap() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = TestHosts.texts(activity.window.decorView)
        assertTrue(shown.toString(), "${LocalVpnService.detail} · ↑0 B ↓0 B" in shown)
        assertTrue("连接" in shown)
        assertEquals(MapButtonLayout::class.java, activity.window.decorView.withText("战术地图").parent.javaClass)
    }

    @Test
    fun announcementShowsOncePerProcessAndStaysCachedOffline() {
        AnnouncementSession.reset()
        val server = TestHosts.serve {
            if (it.url.encodedPath == "/api/announcement") TestHosts.reply("""{"ok":true,"title":"公告","content":"今晚维护"}""")
            else TestHosts.reply("", 404)
        }
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHosts.waitFor { TestHosts.dialogShows("今晚维护") }
        assertTrue("公告\n今晚维护" in TestHosts.texts(first.window.decorView))
        (ShadowDialog.getLatestDialog() as LightDialog).press("我知道了")
        server.close()
        val dialogs = ShadowDialog.getShownDialogs().size
        val offline = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHosts.waitFor { "公告\n今晚维护" in TestHosts.texts(offline.window.decorView) }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    @Config(qualifiers = "h800dp")
    fun dialogHeightCountsTheMessageOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = LightDialog.notice(activity, "公告", "今晚维护\n".repeat(5).trim())
        val window = dialog.window!!.attributes
        dialog.body.measure(View.MeasureSpec.makeMeasureSpec(window.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(dialog.body.measuredHeight, window.height)
    }
}
