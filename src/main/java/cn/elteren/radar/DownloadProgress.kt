package cn.elteren.radar

/** One progress report of ResumableDownload; a total of 0 means the size is not known yet. */
data class DownloadProgress(
    val downloaded: Long,
    val total: Long,
    val bytesPerSecond: Double,
    val status: String,
)
