package cn.elteren.radar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Test
    fun startShowsStatusConnectAndMap() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = TestHosts.texts(activity.window.decorView)
        assertTrue(shown.toString(), "${LocalVpnService.detail} · ↑0 B ↓0 B" in shown)
        assertTrue("连接" in shown)
        val map = with(TestHosts) { activity.window.decorView.withText("战术地图") }
        assertEquals(MapButtonLayout::class.java, map.parent.javaClass)
    }
}
