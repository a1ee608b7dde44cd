package cn.elteren.radar

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import cn.elteren.radar.TestHosts.withText
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MapLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val seen = java.util.Collections.synchronizedList(mutableListOf<String>())
    private var pairProfile = TestHosts.profile("https://cloud.example")
    private var polls = 0
    private val server: MockWebServer = TestHosts.serve { request ->
        val body = request.body?.utf8().orEmpty()
        if (request.method == "POST") seen += "${request.url.encodedPath} ${request.headers["Authorization"]} $body"
        when (request.url.encodedPath) {
            "/api/mobile/profile" -> TestHosts.reply("""{"profile":${TestHosts.profile("https://radar.example")}}""")
            "/api/mobile/pair/begin" -> TestHosts.reply("""{"pair_id":"pair-1"}""")
            "/api/mobile/pair/poll" -> if (++polls == 1) TestHosts.reply("{}", 202) else TestHosts.reply("""{"profile":$pairProfile}""")
            else -> TestHosts.reply("", 404)
        }
    }

    @After
    fun stop() = server.close()

    private fun map(intent: Intent): Pair<RadarWebActivity, WebView> {
        val map = Robolectric.buildActivity(RadarWebActivity::class.java, intent).setup().get()
        return map to TestHosts.views(map.window.decorView).filterIsInstance<WebView>().single()
    }

    /** The page's part: it loads, and its script answers with the token it keeps. */
    private fun signIn(web: WebView, token: String) {
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        web.loadUrl(web.url!!)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(token))
    }

    @Test
    fun mapLoginSavesTheProfileAndConnectsTheChosenNode() {
        ProfileStore(app).save(TestHosts.profile("https://cloud.example"))
        ShadowVpnService.setPrepareResult(null)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.window.decorView.withText("广州二号").performClick()
        (home.window.decorView.withText("战术地图").parent as View).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals("https://radar.example/", open.getStringExtra(RadarWebActivity.EXTRA_URL))
        assertTrue(open.getBooleanExtra("connect_after_login", false))
        ProfileStore(app).clear()
        val (map, web) = map(open)
        signIn(web, "radar-token-0123456789")
        TestHosts.waitFor { "战术地图 · 网页登录成功" in TestHosts.texts(map.window.decorView) }
        assertEquals("/api/mobile/profile Bearer radar-token-0123456789 {\"client_version\":44}", seen.single())
        assertEquals(listOf("n1", "n2"), ProfileStore(app).load()!!.nodes.map { it.id })
        val connect = shadowOf(app).nextStartedService
        assertEquals(LocalVpnService.ACTION_CONNECT, connect.action)
        assertEquals("node2.example:2080", "${connect.getStringExtra("host")}:${connect.getIntExtra("port", 0)}")
    }

    @Test
    fun browserLoginPollsUntilTheProfileIsSavedAndRefusesAnotherServer() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.window.decorView.withText("浏览器登录").performClick()
        TestHosts.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("pair-1", browser.data!!.getQueryParameter("pair_id"))
        TestHosts.waitFor { TestHosts.dialogShows("登录成功") }
        assertEquals(2, polls)
        val challenge = JSONObject(seen[0].substringAfter(" null ")).getString("challenge")
        val verifier = JSONObject(seen[2].substringAfter(" null ")).getString("verifier")
        assertEquals(challenge, TestHosts.sha256(verifier.toByteArray()))
        assertTrue("上海一号" in TestHosts.texts(home.window.decorView))

        ProfileStore(app).clear()
        pairProfile = TestHosts.profile("https://elsewhere.example")
        polls = 0
        home.window.decorView.withText("浏览器登录").performClick()
        TestHosts.waitFor { polls == 2 && TestHosts.dialogShows("Check failed") }
        assertNull(ProfileStore(app).load())
    }

    @Test
    fun mapKeepsToTheRadarHostAndSendsNoBrokenToken() {
        val off = Robolectric.buildActivity(RadarWebActivity::class.java, Intent().putExtra(RadarWebActivity.EXTRA_URL, "https://elsewhere.example/")).setup().get()
        assertTrue(off.isFinishing)
        val (map, web) = map(Intent().putExtra(RadarWebActivity.EXTRA_URL, "https://radar.example/"))
        fun leaves(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(leaves("https://radar.example/map"))
        assertTrue(leaves("https://elsewhere.example/"))
        assertTrue("已阻止离开雷达服务器" in TestHosts.texts(map.window.decorView))
        signIn(web, "radar-token-01234\n56789")
        TestHosts.waitFor { "已阻止离开雷达服务器" !in TestHosts.texts(map.window.decorView) }
        assertTrue(seen.isEmpty())
    }
}
