/*
 * Checks for an announcement and an app update when an activity starts, then downloads, verifies
 * and hands a new APK to the system installer. Each activity gets one Controller, held weakly so a
 * collected activity drops its entry. Both network calls run on a background thread, and their
 * results are posted back through ui(), which drops work once the controller or activity is gone.
 * An update found while the announcement dialog is open waits in pendingUpdate until that dialog
 * is dismissed. install() can stop to ask for the unknown-sources permission, and resume()
 * continues once the user returns.
 */
package cn.elteren.radar

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import java.security.MessageDigest
import java.util.WeakHashMap
import org.json.JSONObject

object CloudUpdates {
    /**
     * Weak keys mean an activity that is never passed to destroy() still frees its controller once
     * the activity itself is collected.
     */
    private val controllers = WeakHashMap<Activity, Controller>()

    fun start(activity: Activity) {
        // Calling start again for the same activity reuses its controller but runs a fresh check
        // each time.
        controllers.getOrPut(activity) { Controller(activity) }.check()
    }

    fun resume(activity: Activity) {
        controllers[activity]?.resume()
    }

    fun destroy(activity: Activity) {
        controllers.remove(activity)?.destroy()
        // Only a finishing activity ends the announcement session.
        if (activity.isFinishing) AnnouncementSession.reset()
    }

    /**
     * The flags below are only touched inside ui() posts or dialog callbacks, so they change on
     * the main thread; alive and downloader are volatile because the download thread also reads
     * them.
     */
    private class Controller(private val activity: Activity) {
        private val preferences = activity.getSharedPreferences("cloud-updates", Context.MODE_PRIVATE)
        private val folder = java.io.File(activity.cacheDir, "cloud-update")
        @Volatile private var alive = true
        private var downloading = false
        @Volatile private var downloader: ResumableDownload? = null
        private var installFile: java.io.File? = null
        private var installTarget = 0L
        private var installHash = ""
        private var progress: LightDialog? = null
        private var announcementDialog: Dialog? = null
        private var pendingUpdate: (() -> Unit)? = null
        private var waitingForPermission = false

        /**
         * Actions posted after destroy() or while the activity is finishing are silently skipped,
         * so late network results never open dialogs on a dead window.
         */
        private fun ui(action: () -> Unit) = activity.runOnUiThread {
            if (alive && !activity.isFinishing && !activity.isDestroyed) action()
        }

        fun check() {
            // The two requests run one after the other on a single thread, so the announcement
            // post always reaches the UI queue before the update result; pendingUpdate relies on
            // that order.
            Thread({
                // Falls back to the cached announcement when the request fails.
                val announcement = runCatching { CloudAccess.request("/api/announcement") }.getOrNull()
                    ?: runCatching {
                        // With nothing cached the empty string fails to parse, and the
                        // announcement ends up null.
                        JSONObject(preferences.getString("cached_announcement", "") ?: "")
                    }.getOrNull()
                ui {
                    announcement?.let {
                        // A cached announcement is written back here too, so a fallback value
                        // keeps living in preferences.
                        preferences.edit()
                            .putString("cached_announcement", it.toString())
                            .apply()
                        (activity as? MainActivity)?.showAnnouncementBanner(
                            it.optString("title", "水牛公告"),
                            it.optString("content")
                        )
                    }
                    showAnnouncement(announcement)
                }

                val latest = runCatching {
                    CloudAccess.request("/api/update?version=${BuildConfig.VERSION_CODE}")
                }
                ui {
                    latest.onSuccess { response ->
                        val code = response.optLong(
                            "version_code",
                            response.optString("version").toLongOrNull() ?: 0L
                        )
                        if (response.optBoolean("has_update") && UpdateRules.newer(BuildConfig.VERSION_CODE.toLong(), code)) {
                            // Holding the download until the announcement closes keeps the two
                            // non-cancelable dialogs from stacking.
                            if (announcementDialog?.isShowing == true) pendingUpdate = { download(response, code) }
                            else download(response, code)
                        }
                    }
                    latest.onFailure {
                        Toast.makeText(activity, "更新检查暂未完成，请检查网络后重新打开软件", Toast.LENGTH_SHORT).show()
                    }
                }
            }, "radar-cloud-startup").start()
        }

        private fun showAnnouncement(announcement: JSONObject?) {
            if (announcement == null || !announcement.optBoolean("ok")) return
            val content = announcement.optString("content")
            if (content.isBlank()) return
            // AnnouncementSession decides repeat showings; the session is reset only when a
            // finishing activity is destroyed.
            if (!AnnouncementSession.shouldShow()) return
            val dialog = LightDialog(
                activity,
                announcement.optString("title", "水牛公告"),
                content
            ).action("我知道了") { AnnouncementSession.acknowledge() }
            dialog.setCancelable(false)
            // Runs any deferred download; alive is checked so a dismissal caused by destroy() does
            // not start one.
            dialog.setOnDismissListener {
                if (alive) {
                    val update = pendingUpdate
                    pendingUpdate = null
                    update?.invoke()
                }
            }
            dialog.show()
            announcementDialog = dialog
        }

        private fun download(update: JSONObject, code: Long) {
            // Guards against a second download when check() or a retry finds the same update while
            // one is running.
            if (downloading) return
            val url = update.optString("download_url")
            val hash = update.optString("sha256")
            if (!UpdateRules.httpsUrl(url) || !UpdateRules.validHash(hash)) {
                failure("云端更新地址或校验信息无效") { check() }
                return
            }
            downloading = true
            // Kept so install() can verify the file again later without the update JSON.
            installTarget = code
            installHash = hash
            val dialog = LightDialog(
                activity,
                "软件更新 · ${update.optString("display_version", code.toString())}",
                "当前已安装：${BuildConfig.VERSION_NAME}\n" +
                    update.optString("notes").ifBlank { "新版正在下载，完成后请确认安装。" },
                true
            )
            dialog.setCancelable(false)
            // downloader can still be null before the thread builds it; in that case pausing does
            // nothing.
            dialog.action("暂停", primary = false) { downloader?.cancel() }
            dialog.show()
            progress = dialog
            Thread({
                val result = runCatching {
                    folder.mkdirs()
                    // A verified file named update-<code>-…apk from an earlier run skips the
                    // network entirely.
                    val cached = folder.listFiles()?.firstOrNull { file ->
                        file.name.startsWith("update-$code-") && file.name.endsWith(".apk") &&
                            runCatching { verify(file, code, hash) }.isSuccess
                    }
                    // installFile is set only when this block succeeds; on failure it keeps its
                    // previous value.
                    installFile = cached ?: run {
                        val partial = ResumableDownload(
                            root = folder,
                            url = url,
                            target = code,
                            hash = hash,
                            expectedSize = update.optLong("size_bytes"),
                            report = { snapshot -> ui { progress?.downloadProgress(snapshot) } }
                        )
                        // Assigned before the alive check, so destroy() either finds a downloader
                        // to cancel or this thread sees alive false and stops.
                        downloader = partial
                        if (!alive) throw IllegalStateException("下载已暂停")
                        val verified = partial.fetch()
                        try {
                            verify(verified, code, hash)
                        } catch (failure: Throwable) {
                            // A download that fails verification is discarded so the next retry
                            // starts fresh instead of resuming bad bytes.
                            partial.clear()
                            throw failure
                        }
                        // The verified file is published into the folder under the update naming
                        // pattern, and only then is the partial state cleared.
                        UpdateArtifact.publish(folder, verified, code, hash).also {
                            partial.clear()
                        }
                    }
                }
                downloader = null
                ui {
                    downloading = false
                    progress?.dismiss()
                    progress = null
                    result.onSuccess { install() }
                    // Every error, pause included, offers a retry that restarts download with the
                    // same JSON and target.
                    result.onFailure { failure(it.message ?: "更新失败") { download(update, code) } }
                }
            }, "radar-apk-download").start()
        }

        /**
         * Throws IllegalStateException at the first failing check, which callers turn into a retry
         * dialog.
         */
        private fun verify(file: java.io.File, target: Long, hash: String) {
            // An empty hash skips only the digest check; the package, version and signer checks
            // below still run.
            if (hash.isNotEmpty()) {
                val digest = MessageDigest.getInstance("SHA-256")
                file.inputStream().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Hex digits are lower-case here and compared ignoring case, so a server hash in
                // upper case still matches.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(hash, ignoreCase = true)) {
                    throw IllegalStateException("更新文件校验失败")
                }
            }
            val signatureFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            val info = activity.packageManager.getPackageArchiveInfo(file.absolutePath, signatureFlags)
                ?: throw IllegalStateException("下载内容不是有效 APK")
            if (info.packageName != activity.packageName) {
                throw IllegalStateException("更新包不属于水牛雷达")
            }
            val actualCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            // The APK must carry exactly the advertised code and still be newer than the running
            // build, so a downgrade or a swapped file is rejected.
            if (actualCode != target || !UpdateRules.newer(BuildConfig.VERSION_CODE.toLong(), actualCode)) {
                throw IllegalStateException("更新包版本不符或版本过旧")
            }
            val currentInfo = activity.packageManager.getPackageInfo(activity.packageName, signatureFlags)
            if (!UpdateRules.matchesSigner(signersOf(currentInfo), signersOf(info))) {
                throw IllegalStateException("更新包签名不符，已停止安装")
            }
        }

        /**
         * Each signer becomes the SHA-256 hex of its certificate bytes; a missing signature array
         * yields an empty set.
         */
        private fun signersOf(info: PackageInfo): Set<String> {
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            } ?: return emptySet()
            return signatures.mapTo(linkedSetOf()) { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                    .joinToString("") { byte -> "%02x".format(byte) }
            }
        }

        private fun install() {
            // installFile is null when no download has completed in this controller.
            val file = installFile ?: return failure("安装包已失效，请重新检查更新") { check() }
            // Re-verify the file before handing it to the installer.
            runCatching { verify(file, installTarget, installHash) }.onFailure {
                return failure("安装包已失效，请重新检查更新") { check() }
            }
            if (!activity.packageManager.canRequestPackageInstalls()) {
                LightDialog(
                    activity,
                    "允许安装新版软件",
                    "新版已下载并通过校验。请在下一页允许水牛雷达安装软件，返回后继续安装。"
                ).action("稍后", primary = false) {}
                    .action("前往设置") {
                        // Set before leaving so resume() knows to continue the install when the
                        // user comes back.
                        waitingForPermission = true
                        runCatching {
                            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}")))
                        }.onFailure {
                            waitingForPermission = false
                            failure("无法打开安装权限设置") { install() }
                        }
                    }.show()
                return
            }
            // The file goes out as a content URI under the app's ".updates" authority, and the
            // read grant lets the installer open it.
            val uri = UpdateArtifact.uri(activity.packageName + ".updates", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // ClipData carries the same URI so the read grant applies to it as well.
                clipData = ClipData.newRawUri("水牛雷达更新", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            runCatching { activity.startActivity(intent) }
                .onFailure { failure("未能打开安装页面，请重试") { install() } }
        }

        /**
         * Called from the activity's resume; without a pending permission request it does nothing.
         */
        fun resume() {
            if (waitingForPermission) {
                waitingForPermission = false
                // A still-missing permission keeps the downloaded file, and the retry only runs
                // install again.
                if (activity.packageManager.canRequestPackageInstalls()) install()
                else failure("安装权限尚未开启，新版已保留") { install() }
            }
        }

        /**
         * Both buttons dismiss; only the second runs retry, which callers set to check, download
         * or install.
         */
        private fun failure(message: String, retry: () -> Unit) {
            LightDialog(activity, "软件更新", message)
                .action("稍后", primary = false) {}
                .action("继续下载") { retry() }
                .show()
        }

        fun destroy() {
            // Clearing alive first makes pending ui posts and the announcement dismiss listener
            // no-ops during teardown.
            alive = false
            downloader?.cancel()
            progress?.dismiss()
            progress = null
            announcementDialog?.dismiss()
            pendingUpdate = null
        }
    }
}
