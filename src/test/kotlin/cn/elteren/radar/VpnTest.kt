/*
 * Drives LocalVpnService under Robolectric, through the home screen's buttons and, in one case, by
 * calling its private session start directly. A MockWebServer answers the licence query with an
 * expiry of 0 and queues the body of every VPN-state post, so tests can check what the service
 * reported. Clicks on the home screen only record intents. deliver() then builds the service from
 * the next recorded one, so each test must click before it delivers. Later commands go to the same
 * service instance through onStartCommand with a new start id.
 */
package cn.elteren.radar

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageInfo
import cn.elteren.radar.TestHosts.withText
import hev.htproxy.TProxyService
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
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
class VpnTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled on MockWebServer's own threads, so tests take from it with poll and a timeout rather
     * than reading it directly.
     */
    private val reports = LinkedBlockingQueue<JSONObject>()
    /**
     * The licence reply has an expiry of 0, which lies before server_time, and the first test
     * expects this to end in the licence refusal. Any path not handled here gets a 404.
     */
    private val server: MockWebServer = TestHosts.serve { request ->
        when (request.url.encodedPath) {
            // The licence stand-in: it never reports an active licence.
            "/api/me" -> TestHosts.reply("""{"license_expires_at":0,"server_time":1800000000}""")
            "/api/mobile/vpn-state" -> TestHosts.reply("{}").also { reports += JSONObject(request.body!!.utf8()) }
            else -> TestHosts.reply("", 404)
        }
    }

    /**
     * Each test instance owns its own server, so it is closed after every test.
     */
    @After
    fun stop() = server.close()

    /**
     * The builder shadow's addAllowedApplication throws for a package the package manager does not
     * know, so tests that reach the tunnel register the game package first.
     */
    private fun installGame() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = LocalVpnService.GAME_PACKAGE })

    /**
     * setup() takes MainActivity through create, start and resume, so its views can be clicked at
     * once.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The system's part: the intent the home screen started reaches the service. */
    private fun deliver(): LocalVpnService =
        Robolectric.buildService(LocalVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

    @Test
    fun connectWithAStoredProfileShowsTheLicenceRefusal() {
        // A saved profile makes the connect button take the consent path with that profile's relay
        // credentials.
        ProfileStore(app).save(TestHosts.profile("https://cloud.example"))
        val home = home()
        home.window.decorView.withText("连接").performClick()
        // Clicking connect here opens an activity for result, and the next line returns RESULT_OK
        // to the home screen as the user's answer.
        val consent = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // peek leaves the intent queued, so deliver() can still take it afterwards.
        val connect = shadowOf(app).peekNextStartedService()
        assertEquals(LocalVpnService.ACTION_CONNECT, connect.action)
        assertEquals("127.0.0.1:1080", "${connect.getStringExtra("host")}:${connect.getIntExtra("port", 0)}")
        assertEquals("relay-token-01", connect.getStringExtra("username"))
        assertEquals("relay-token-01", connect.getStringExtra("password"))
        deliver()
        // The refusal is shown asynchronously after the licence query, so the test polls for the
        // dialog.
        TestHosts.waitFor { TestHosts.dialogShows("账号未激活或已到期，请使用卡密激活后登录") }
        assertEquals(LocalVpnService.STATE_ERROR, LocalVpnService.state)
        assertTrue(LocalVpnService.loginRequired)
        // The refusal also deletes the stored profile.
        assertNull(ProfileStore(app).load())
    }

    @Test
    fun prepareOpensTheMapAndDisconnectEndsIt() {
        installGame()
        // A null prepare result means consent is already given, so the click starts ACTION_PREPARE
        // directly and no consent activity appears.
        ShadowVpnService.setPrepareResult(null)
        val home = home()
        home.window.decorView.withText("连接").performClick()
        assertEquals(LocalVpnService.ACTION_PREPARE, shadowOf(app).peekNextStartedService().action)
        val service = deliver()
        TestHosts.waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == RadarWebActivity::class.java.name }
        assertTrue("VPN 已就绪，网页登录后连接云端 · ↑0 B ↓0 B" in TestHosts.texts(home.window.decorView))
        home.window.decorView.withText("断开连接").performClick()
        // The service already exists, so the disconnect intent goes to the same instance with
        // start id 2 instead of through deliver(), which would create a second one.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        TestHosts.waitFor { "已断开 · ↑0 B ↓0 B" in TestHosts.texts(home.window.decorView) }
        assertFalse(LocalVpnService.active)
    }

    @Test
    fun sessionBehindTheLicenceCheckRunsTheTunnelAndReportsIt() {
        installGame()
        // Without this permission the service's notification could not be checked below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The token bytes in these pairs must match the username and password that are passed to
        // startSession below.
        val node = TestHosts.socksNode(
            byteArrayOf(5, 1, 2) to byteArrayOf(5, 2),
            byteArrayOf(1, 14, *"relay-token-01".toByteArray(), 14, *"relay-token-01".toByteArray()) to byteArrayOf(1, 0),
            byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0) to byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 4, 56),
        )
        // The profile points at the local node's port.
        ProfileStore(app).save(TestHosts.profile("https://cloud.example", port = node.localPort))
        // create() only: a start command would run the licence check, which this server always
        // fails.
        val service = Robolectric.buildService(LocalVpnService::class.java).create().get()
        // onStartCommand runs CloudAccess.validate first; the test starts behind it.
        val startSession = LocalVpnService::class.java.getDeclaredMethod("startSession", String::class.java, Int::class.java,
            String::class.java, String::class.java, String::class.java, Long::class.java).apply { isAccessible = true }
        // startSession blocks until disconnect, so it runs on its own thread. runCatching swallows
        // any failure, which then shows up only as a timeout in the waits below.
        val session = thread { runCatching { startSession.invoke(service, "127.0.0.1", node.localPort, "relay-token-01", "relay-token-01", "223.5.5.5", 0L) } }
        TestHosts.waitFor { LocalVpnService.active }
        val config = File(service.noBackupFilesDir, "active-tunnel.yml")
        // The socks5 address and port in the written config are what the engine stub checks before
        // it reports itself running.
        assertTrue(config.readText().contains("address: '127.0.0.1'\n  port: ${node.localPort}\n"))
        assertTrue(TProxyService.TProxyIsRunning())
        assertEquals("""{"node_id":"n1","connected":true}""", reports.poll(10, TimeUnit.SECONDS).toString())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The counters read zero because the engine reports zeroed stats while it runs.
        TestHosts.waitFor { notifications.getNotification(701)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "游戏流量转发中 · ↑0 B ↓0 B" }
        // The disconnect button is the notification's first action, and savedIntent is the intent
        // inside its PendingIntent.
        val disconnect = shadowOf(notifications.getNotification(701).actions[0].actionIntent).savedIntent
        assertEquals(LocalVpnService.ACTION_DISCONNECT, disconnect.action)
        service.onStartCommand(disconnect, 0, 2)
        // The join is bounded, so a session that never ends fails the asserts below instead of
        // hanging the run.
        session.join(10_000)
        assertFalse(TProxyService.TProxyIsRunning())
        // The tunnel config file is removed when the session ends.
        assertFalse(config.exists())
        assertEquals("""{"node_id":"n1","connected":false}""", reports.poll(10, TimeUnit.SECONDS).toString())
    }
}
