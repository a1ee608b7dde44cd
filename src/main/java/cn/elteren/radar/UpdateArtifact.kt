/*
 * Moves a downloaded APK into a folder under a name made from its version and SHA-256, and maps
 * such files to and from single-segment content URIs. publish builds names in the form that uri
 * and resolve accept.
 */
package cn.elteren.radar

import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

// 安装包文件名固定为 update-版本-哈希.apk，只通过 content URI 按该名称访问。
object UpdateArtifact {
    private val filename = Regex("""update-([1-9][0-9]{0,9})-([a-f0-9]{64})\.apk""")

    @Throws(IOException::class)
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, so the name built in publish matches the
        // filename pattern.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    @Throws(IOException::class)
    fun publish(folder: File, source: File, target: Long, expectedHash: String): File {
        require(target in 1..2_100_000_000L && UpdateRules.validHash(expectedHash))
        require(source.isFile && source.length() > 0)
        val hash = sha256(source)
        // An empty expected hash skips this comparison, and otherwise letter case is ignored.
        check(expectedHash.isEmpty() || hash.equals(expectedHash, ignoreCase = true)) { "" }
        val destination = File(folder, "update-$target-$hash.apk")
        // An existing file with that name must be a regular file, not a link, with the same hash.
        // The source is then deleted as a duplicate.
        if (destination.exists()) {
            check(destination.isFile && !Files.isSymbolicLink(destination.toPath()) && sha256(destination) == hash) {
                "已有安装包不一致，请重新下载"
            }
            if (source.canonicalFile != destination.canonicalFile) source.delete()
            return destination
        }
        // Fails rather than copying when an atomic rename is not possible.
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        return destination
    }

    fun uri(authority: String, file: File): Uri {
        require(filename.matches(file.name)) { "安装包标识无效" }
        return Uri.Builder().scheme("content").authority(authority).appendPath(file.name).build()
    }

    // 带查询、片段、多级路径或名称不符的地址都直接拒绝，并拒绝符号链接与目录外的文件。
    fun resolve(folder: File, authority: String, uri: Uri): File {
        require(uri.scheme == "content" && uri.authority == authority && uri.query == null && uri.fragment == null)
        require(uri.pathSegments.size == 1)
        val name = uri.pathSegments.single()
        // Comparing the encoded path rejects percent-encoded names that would only match after
        // decoding.
        require(filename.matches(name) && uri.encodedPath == "/$name") { "安装地址无效" }
        val file = File(folder, name)
        // The canonical parent check keeps the result inside folder, and the file does not have to
        // exist.
        require(!Files.isSymbolicLink(file.toPath()) && file.canonicalFile.parentFile == folder.canonicalFile)
        return file
    }
}
