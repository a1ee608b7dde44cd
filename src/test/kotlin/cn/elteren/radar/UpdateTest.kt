package cn.elteren.radar

import android.content.Intent
import android.content.pm.SigningInfo
import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import cn.elteren.radar.TestHosts.press
import java.io.File
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = File("target/update-45.apk").readBytes()
    private val sha = TestHosts.sha256(apk)
    private val folder = File(app.cacheDir, "cloud-update")
    private val ranges = java.util.Collections.synchronizedList(mutableListOf<String>())
    private var offer = """{"has_update":true,"version_code":45,"download_url":"https://cloud.example/update.apk","sha256":"$sha","size_bytes":${apk.size}}"""
    private var ranged = true
    private val server: MockWebServer = TestHosts.serve { request ->
        val range = request.headers["Range"]?.let { Regex("bytes=(\\d+)-(\\d+)").matchEntire(it) }?.destructured?.toList()?.map(String::toInt)
        when (request.url.encodedPath) {
            "/api/update" -> TestHosts.reply(offer)
            "/moved" -> MockResponse.Builder().code(302).setHeader("Location", "http://cloud.example/update.apk").build()
            "/update.apk" -> if (range == null || !ranged) MockResponse.Builder().body(Buffer().write(apk)).build() else {
                val (start, end) = range
                ranges += "$start-$end"
                MockResponse.Builder().code(206).setHeader("Content-Range", "bytes $start-$end/${apk.size}")
                    .body(Buffer().write(apk, start, end - start + 1)).build()
            }
            else -> TestHosts.reply("", 404)
        }
    }

    @After
    fun stop() = server.close()

    /** ResumableDownload's part folder for the offer as CloudUpdates makes it. */
    private fun parts(url: String = "https://cloud.example/update.apk", code: Int = 45, hash: String = sha) =
        File(folder, TestHosts.sha256("$url|$code|$hash|${apk.size}".toByteArray()))

    /** The host's signer data: the installed app and the downloaded package share one signer. */
    private fun signed(code: Int = 45) {
        val pm = shadowOf(app.packageManager)
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("30820122"))) }
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        val info = app.packageManager.getPackageArchiveInfo("target/update-45.apk", 0)!!.apply { signingInfo = signing }
        for (file in listOf(File(parts(code = code), "verified-candidate.apk"), File(folder, "update-45-$sha.apk"))) {
            pm.setPackageArchiveInfo(file.absolutePath, info)
        }
    }

    private fun installIntent(): Intent {
        var intent: Intent? = null
        TestHosts.waitFor { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals(Uri.parse("content://cn.elteren.radar.updates/update-45-$sha.apk"), intent!!.data)
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent!!.data!!)!!.use { it.readBytes() })
        return intent!!
    }

    @Test
    fun updateDownloadsInRangesVerifiesAndInstallsThroughTheProvider() {
        signed()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHosts.waitFor { TestHosts.dialogShows("允许安装新版软件") }
        val block = (apk.size + 3) / 4
        assertEquals(listOf("0-0") + (0..3).map { "${it * block}-${minOf(apk.size - 1, (it + 1) * block - 1)}" }, ranges.sorted())
        (ShadowDialog.getLatestDialog() as LightDialog).press("前往设置")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        home.pause().resume()
        assertTrue(installIntent().flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertFalse(parts().exists())
    }

    @Test
    fun serverIgnoringRangeIsReadAsOneStream() {
        ranged = false
        signed()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        installIntent()
        assertTrue(ranges.isEmpty())
    }

    @Test
    fun resumeKeepsTheExistingPart() {
        signed()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        parts().mkdirs()
        File(parts(), "0.part").writeBytes(apk.copyOf(1000))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        installIntent()
        assertTrue(ranges.toString(), "1000-${(apk.size + 3) / 4 - 1}" in ranges)
    }

    @Test
    fun rejectedDownloadsShowTheRetryDialogAndClearTheirParts() {
        val cases = listOf(
            Triple("https://cloud.example/update.apk", 45 to "0".repeat(64), "更新文件校验失败，请重试下载"),
            Triple("https://cloud.example/update.apk", 46 to sha, "更新包版本不符或版本过旧"),
            Triple("https://cloud.example/moved", 45 to sha, "下载地址必须使用 HTTPS"),
        )
        for ((url, target, message) in cases) {
            val (code, hash) = target
            offer = """{"has_update":true,"version_code":$code,"download_url":"$url","sha256":"$hash","size_bytes":${apk.size}}"""
            signed(code)
            val home = Robolectric.buildActivity(MainActivity::class.java).setup()
            TestHosts.waitFor { TestHosts.dialogShows(message) }
            assertTrue(TestHosts.dialogShows("继续下载"))
            assertTrue(parts(url, code, hash).listFiles().isNullOrEmpty())
            home.destroy()
        }
    }

    @Test
    fun providerRefusesOtherUris() {
        for (uri in listOf("update-45-$sha.apk?x=1", "a/update-45-$sha.apk", "update-45.apk", "update-045-$sha.apk")) {
            assertThrows(uri, IllegalArgumentException::class.java) {
                app.contentResolver.openInputStream(Uri.parse("content://cn.elteren.radar.updates/$uri"))
            }
        }
    }
}
