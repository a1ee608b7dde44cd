/*
 * Downloads one file over HTTPS into a folder under root and resumes from saved part files when
 * the server honours byte ranges. fetch serialises work on that folder through a shared lock map,
 * then probes with a one-byte range request. If ranges work, fetchRanges fetches up to four blocks
 * in parallel; otherwise fetchSingle streams the whole file. Both paths feed byte counts into
 * progress, which smooths the speed and calls report. The result is assembled, length-checked and,
 * when a hash is given, SHA-256 verified; cancel may be called from another thread to stop all
 * open connections.
 */
package cn.elteren.radar

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/** A cancellable multi-part download with durable byte-level resume. */
class ResumableDownload(
    private val root: File,
    private val url: String,
    target: Long,
    private val hash: String,
    private val expectedSize: Long,
    private val report: (DownloadProgress) -> Unit,
    private val opener: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection },
) {
    // The folder name is the hex SHA-256 of url, target, hash and expectedSize joined by '|'. A
    // repeated request reuses its saved parts, and any change to these inputs starts in a fresh
    // folder.
    private val key = MessageDigest.getInstance("SHA-256")
        .digest("$url|$target|$hash|$expectedSize".toByteArray()).joinToString("") { "%02x".format(it) }
    private val directory = File(root, key)
    private val cancelled = AtomicBoolean(false)
    // Holds every live connection so cancel and the cleanup in fetchRanges can disconnect them
    // from any thread; open adds each one and close removes it.
    private val connections = ConcurrentHashMap.newKeySet<HttpURLConnection>()
    // File length in bytes, taken from the probe's Content-Range or set by fetchSingle; blocks
    // derives part boundaries from it.
    private var total = 0L
    private var transferred = 0L
    // Byte count and time at the start of the current speed window; progress moves both forward
    // only once a window of at least 0.35 s has closed.
    private var lastBytes = 0L
    private var lastAt = System.nanoTime()
    private var speed = 0.0

    // The flag stops every loop at its next active check, and disconnecting makes reads blocked on
    // a socket end with an error instead of waiting for the 15 s read timeout.
    fun cancel() {
        cancelled.set(true)
        connections.forEach(HttpURLConnection::disconnect)
    }

    // Deletes only the folder's direct files, which is all this class writes there, so the folder
    // itself is empty when it is removed.
    fun clear() {
        directory.listFiles()?.forEach(File::delete)
        directory.delete()
    }

    private fun active() {
        if (cancelled.get()) throw IOException("下载已暂停，重新打开后继续")
    }

    // Synchronized because every worker thread adds its bytes here. A forced report inside an
    // unfinished window keeps the old speed. Example: 700,000 bytes in 0.35 s gives 2,000,000 B/s,
    // and a prior speed of 1,000,000 becomes 0.4·1e6 + 0.6·2e6 = 1,600,000.
    @Synchronized
    private fun progress(delta: Long = 0, status: String = "正在下载 · 支持断点续传", force: Boolean = false) {
        transferred += delta
        val current = System.nanoTime()
        val elapsed = (current - lastAt) / 1_000_000_000.0
        if (elapsed >= .35 || force) {
            if (elapsed >= .35) {
                val instant = max(0L, transferred - lastBytes) / elapsed
                speed = if (speed == 0.0) instant else speed * .4 + instant * .6
                lastBytes = transferred
                lastAt = current
            }
            report(DownloadProgress(transferred, total, speed, status))
        }
    }

    private fun close(connection: HttpURLConnection) { connections.remove(connection); connection.disconnect() }

    // Follows redirects by hand so each hop's URL passes UpdateRules.httpsUrl, and resolves a
    // relative Location against the current URL. A redirect on the fifth request fails the check,
    // so at most four redirects are followed. Any other status is returned unchecked, and the
    // caller must close the connection.
    private fun open(start: Long? = null, end: Long? = null): HttpURLConnection {
        var current = url
        repeat(5) { attempt ->
            active()
            check(UpdateRules.httpsUrl(current)) { "下载地址必须使用 HTTPS" }
            val connection = opener(current)
            connections += connection
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept-Encoding", "identity")
                if (start != null) connection.setRequestProperty("Range", "bytes=$start-$end")
                val code = connection.responseCode
                if (code !in listOf(301, 302, 303, 307, 308)) return connection
                val location = connection.getHeaderField("Location") ?: error("下载跳转缺少地址")
                check(attempt < 4) { "下载跳转次数过多" }
                current = URL(URL(current), location).toString()
                close(connection)
            } catch (exception: Throwable) {
                close(connection)
                throw exception
            }
        }
        error("下载地址无效")
    }

    // Accepts only a 206 whose Content-Range is exactly "bytes start-end/total" for the requested
    // bounds. The total must lie in 1..MAX_SIZE and match expectedSize when that is positive.
    // Example: the probe for bytes=0-0 receiving "bytes 0-0/5000000" returns 5,000,000.
    private fun rangeSize(connection: HttpURLConnection, start: Long, end: Long): Long {
        check(connection.responseCode == HttpURLConnection.HTTP_PARTIAL) { "服务器未返回完整分段响应" }
        val pattern = Regex("bytes (\\d+)-(\\d+)/(\\d+)")
        val range = pattern.matchEntire(connection.getHeaderField("Content-Range").orEmpty())
            ?: error("服务器分段信息无效")
        val returnedTotal = range.groupValues[3].toLong()
        check(range.groupValues[1].toLong() == start && range.groupValues[2].toLong() == end && end < returnedTotal) { "服务器分段范围不一致" }
        check(returnedTotal in 1..MAX_SIZE && (expectedSize <= 0 || expectedSize == returnedTotal)) { "更新文件大小不一致" }
        return returnedTotal
    }

    fun fetch(): File {
        // The lock is keyed by absolute folder path, so separate instances for the same download
        // never write the same part files at once.
        synchronized(locks.getOrPut(directory.absolutePath) { Any() }) {
            active()
            directory.mkdirs()
            // Without a hash the result cannot be verified, so saved parts are discarded and the
            // download starts from zero.
            if (hash.isEmpty()) {
                clear()
                directory.mkdirs()
            }
            // A 206 means ranges work and gives the total, a 200 means the server ignores ranges,
            // and any other status fails; the probe is closed in every case.
            val probe = open(0, 0)
            val ranged = try {
                when (probe.responseCode) {
                    HttpURLConnection.HTTP_PARTIAL -> {
                        total = rangeSize(probe, 0, 0)
                        true
                    }
                    HttpURLConnection.HTTP_OK -> false
                    else -> error("下载失败（HTTP ${probe.responseCode}）")
                }
            } finally {
                close(probe)
            }
            if (ranged) fetchRanges() else fetchSingle()
            val candidate = File(directory, "verified-candidate.apk")
            if (ranged) {
                // Parts are concatenated in ascending start order, which is their order in the
                // file.
                FileOutputStream(candidate).use { output ->
                    blocks().forEach { (start, _) ->
                        FileInputStream(File(directory, "$start.part")).use { it.copyTo(output) }
                    }
                }
            } else {
                Files.move(File(directory, "single.part").toPath(), candidate.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            check(candidate.length() == total && total > 0) { "更新文件下载不完整" }
            // The comparison ignores case, and on a mismatch clear removes all parts so the next
            // attempt downloads everything again.
            if (hash.isNotEmpty()) {
                val digest = MessageDigest.getInstance("SHA-256")
                candidate.inputStream().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        active()
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(hash, true)) {
                    clear()
                    error("更新文件校验失败，请重试下载")
                }
            }
            progress(status = "下载完成，正在验证安装包…", force = true)
            return candidate
        }
    }

    // Uses one block per started 256 KiB, capped at four and at least one, each ceil(total/chunks)
    // long with the last clipped. Example: a total of 600,000 gives 3 blocks: 0–199999,
    // 200000–399999, 400000–599999. Boundaries depend only on total, so part names stay the same
    // across runs.
    private fun blocks(): List<Pair<Long, Long>> {
        val chunks = minOf(4, ((total + 256 * 1024 - 1) / (256 * 1024)).toInt()).coerceAtLeast(1)
        val block = (total + chunks - 1) / chunks
        return (0 until chunks).map { it * block to minOf(total - 1, (it + 1) * block - 1) }
    }

    private fun fetchRanges() {
        val blocks = blocks()
        // A part longer than its block is deleted. The remaining part lengths are counted as
        // already transferred, so progress resumes from the saved bytes.
        transferred = blocks.sumOf { (start, end) ->
            File(directory, "$start.part").apply { if (length() > end - start + 1) delete() }.length()
        }
        lastBytes = transferred
        lastAt = System.nanoTime()
        val resume = if (transferred > 0) "已恢复上次下载 · ${blocks.size} 路连接" else "正在下载 · ${blocks.size} 路连接"
        progress(status = resume, force = true)
        val executor = Executors.newFixedThreadPool(blocks.size)
        try {
            // Each block gets its own thread and up to three attempts, restarting from the part's
            // current length. An IOException is retried unless the download was cancelled or this
            // is the last attempt; any other error fails at once.
            blocks.map { (start, end) -> executor.submit<Unit> {
                val partial = File(directory, "$start.part")
                for (attempt in 0..2) {
                    active()
                    if (partial.length() == end - start + 1) return@submit
                    try {
                        val connection = open(start + partial.length(), end)
                        try {
                            // Every block response must report the probe's total, so a file that
                            // changes size on the server stops the download.
                            check(rangeSize(connection, start + partial.length(), end) == total) { "更新文件在下载期间改变" }
                            connection.inputStream.use { input ->
                                RandomAccessFile(partial, "rw").use { output ->
                                    output.seek(partial.length())
                                    val buffer = ByteArray(32 * 1024)
                                    // Example: for block 0–199999 with 50,000 bytes saved, the
                                    // request is bytes=50000-199999 and remaining is 150,000.
                                    var remaining = end - (start + partial.length()) + 1
                                    while (remaining > 0) {
                                        active()
                                        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                                        if (read < 0) throw IOException("网络中断，已保存下载进度")
                                        output.write(buffer, 0, read)
                                        remaining -= read
                                        progress(read.toLong())
                                    }
                                    // After exactly the requested bytes, the stream must be at its
                                    // end.
                                    if (input.read() != -1) throw IllegalStateException("服务器分段内容超出范围")
                                }
                            }
                        } finally {
                            close(connection)
                        }
                        return@submit
                    } catch (exception: Throwable) {
                        if (cancelled.get() || exception !is IOException || attempt == 2) throw exception
                        progress(status = "网络波动，正在重连（${attempt + 1}/2）…", force = true)
                    }
                }
            } }.forEach(Future<Unit>::get)
        } catch (exception: ExecutionException) {
            // The first failed future cancels the other workers and rethrows its cause. The cancel
            // flag stays set, so later fetch calls on this instance fail at active.
            cancel()
            throw exception.cause ?: exception
        } finally {
            // Connections are closed again each second until every worker has stopped, so no
            // thread is still writing parts when this method returns.
            executor.shutdownNow()
            connections.forEach(this::close)
            while (!executor.awaitTermination(1, TimeUnit.SECONDS)) connections.forEach(this::close)
        }
    }

    // Always downloads from byte zero and truncates single.part, so a download without range
    // support cannot resume.
    private fun fetchSingle() {
        val partial = File(directory, "single.part")
        val connection = open()
        try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "下载失败（HTTP ${connection.responseCode}）" }
            val declared = connection.contentLengthLong
            check(declared <= MAX_SIZE && (declared <= 0 || expectedSize <= 0 || declared == expectedSize)) { "更新文件大小不一致" }
            // An unknown length (-1 or 0) falls back to expectedSize. If both are unknown, the
            // download is limited only by MAX_SIZE.
            total = declared.takeIf { it > 0 } ?: expectedSize
            transferred = 0L
            lastBytes = 0L
            lastAt = System.nanoTime()
            progress(status = "服务器不支持分段，使用普通下载", force = true)
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        active()
                        val read = input.read(buffer)
                        if (read < 0) break
                        check(transferred + read <= MAX_SIZE && (total <= 0 || transferred + read <= total)) { "更新文件超出大小限制" }
                        output.write(buffer, 0, read)
                        progress(read.toLong())
                    }
                }
            }
            check(transferred > 0 && (total <= 0 || total == transferred)) { "更新文件下载不完整" }
            // Once the whole stream has been read, total is set to the actual byte count so the
            // length check in fetch compares against it.
            total = transferred
        } finally {
            close(connection)
        }
    }

    companion object {
        private val locks = ConcurrentHashMap<String, Any>()
        /**
         * 256 MiB, or 268,435,456 bytes; neither path accepts a file larger than this.
         */
        private const val MAX_SIZE = 256L * 1024 * 1024
    }
}
