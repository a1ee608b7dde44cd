/*
 * Runs an Android VPN service that sends one application's traffic through a SOCKS5 node, using
 * the native TProxyService engine to forward packets. Intents come in through onStartCommand.
 * PREPARE sets up a placeholder interface while the user has not logged in yet. CONNECT validates
 * the stored profile on a worker thread and then calls startSession, which opens the control
 * socket, builds the interface, writes the engine config, starts the engine and blocks on the
 * socket. On the main looper, monitor polls engine counters and licenseTick revalidates the
 * profile, while sessionEpoch lets stale background work notice that it was replaced. Companion
 * fields publish the state to other code, and stopSession tears all of it down.
 */
package cn.elteren.radar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.OsConstants
import hev.htproxy.TProxyService
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import org.json.JSONObject

class LocalVpnService : VpnService() {
    /**
     * startSession blocks this thread for the whole life of a session, so license checks need
     * their own executor (licenseWorker below) or they would never run.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val licenseWorker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Volatile because the worker writes it and stopSession may close it from another thread;
     * closing it is what wakes the worker from its blocking read.
     */
    @Volatile private var controlSocket: Socket? = null
    @Volatile private var stopping = false
    /**
     * CONNECT and DISCONNECT both increment this, and each background task compares the value it
     * captured. For example, a connect started at epoch 3 drops its work once a disconnect has
     * raised the epoch to 4.
     */
    @Volatile private var sessionEpoch = 0L
    private var tunnel: ParcelFileDescriptor? = null
    private var configFile: File? = null
    /**
     * Limits counter logging to one record per 5 s, measured on the elapsedRealtime clock.
     */
    private var lastDiagnosticAt = 0L
    private var statusReporter: VpnStatusReporter? = null
    private var reportedProfile: CloudProfile? = null
    private var reportedNode: CloudNode? = null
    /**
     * Read and written only on the main looper, so at most one validation is in flight at a time.
     */
    private var licenseBusy = false
    /**
     * Runs on the main looper and reposts itself every second while the session is active.
     * stopSession removes it.
     */
    private val monitor = object : Runnable {
        override fun run() {
            if (!active || stopping) return
            runCatching {
                if (!TProxyService.TProxyIsRunning()) {
                    fail("转发引擎已退出，请重新连接")
                    return
                }
                // A 4-element result is read as packet and byte pairs: index 0 and 2 are logged as
                // packets, 1 and 3 as bytes. Any other size leaves the previous counters
                // unchanged.
                TProxyService.TProxyGetStats()?.takeIf { it.size == 4 }?.let {
                    txBytes = it[1]; rxBytes = it[3]
                    // For example, if the last record was at 10_000 ms and now is 14_000, the
                    // difference is 4_000 < 5_000 and nothing is logged; at 15_000 a record is
                    // written.
                    if (SystemClock.elapsedRealtime() - lastDiagnosticAt >= 5_000L) {
                        lastDiagnosticAt = SystemClock.elapsedRealtime()
                        DiagnosticLog.record(
                            "vpn_counters",
                            JSONObject()
                                .put("tx_packets", it[0])
                                .put("rx_packets", it[2])
                                .put("tx_bytes", txBytes)
                                .put("rx_bytes", rxBytes)
                                .put("active", active),
                        )
                    }
                }
                updateNotification("游戏流量转发中 · ↑${formatBytes(txBytes)} ↓${formatBytes(rxBytes)}")
                // The repost sits inside runCatching, so a throwing engine call ends the loop and
                // reports a failure instead of polling again.
                main.postDelayed(this, 1_000L)
            }.onFailure { fail("转发引擎状态读取失败") }
        }
    }

    /**
     * Revalidates the stored profile every 20 s on licenseWorker and applies the result back on
     * the main looper.
     */
    private val licenseTick = object : Runnable {
        override fun run() {
            if (stopping || !active || awaitingLogin) return
            if (licenseBusy) return
            licenseBusy = true
            val session = sessionEpoch
            licenseWorker.execute {
                val result = runCatching {
                    val profile = ProfileStore(this@LocalVpnService).load() ?: error("请重新登录")
                    CloudAccess.validate(profile)
                }
                main.post {
                    licenseBusy = false
                    // A result from a replaced or stopping session is discarded; only the busy
                    // flag is reset.
                    if (session != sessionEpoch || stopping) return@post
                    result.exceptionOrNull()?.let { failure ->
                        if (failure is CloudAccess.AuthFailure) {
                            // An authentication failure also wipes the stored profile, so the user
                            // must log in again.
                            loginRequired = true
                            runCatching { ProfileStore(this@LocalVpnService).clear() }
                        }
                        fail(failure.message ?: "云端验证暂不可用，请重试连接")
                    }
                    // Only a successful check schedules the next one; a failure has already ended
                    // the session through fail.
                    if (result.isSuccess) main.postDelayed(this, 20_000L)
                }
            }
        }
    }

    /**
     * Every action returns START_NOT_STICKY, so the system does not restart the service by itself
     * after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DiagnosticLog.init(this)
        when (intent?.action) {
            ACTION_PREPARE -> {
                // A repeated PREPARE is ignored while a session is active or connecting.
                if (active || state == STATE_CONNECTING) return START_NOT_STICKY
                createChannel()
                startForeground(NOTIFICATION_ID, notification("VPN 已就绪 · 等待网页登录"))
                stopping = false
                lastError = null
                requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
                runCatching {
                    // This placeholder interface declares no routes and no DNS server, unlike the
                    // one startSession builds. awaitingLogin marks it so that CONNECT can replace
                    // it.
                    tunnel = Builder().setSession("水牛雷达 · 待登录")
                        .addAddress("198.18.0.1", 32)
                        .allowFamily(OsConstants.AF_INET6)
                        .addAllowedApplication(GAME_PACKAGE)
                        .establish() ?: error("系统未建立 VPN，请重新授权")
                    awaitingLogin = true; active = true; state = STATE_CONNECTED
                    detail = "VPN 已就绪，网页登录后连接云端"
                    connectedAt = SystemClock.elapsedRealtime()
                    DiagnosticLog.record("vpn_ready_waiting_login")
                }.onFailure { fail(it.friendly()) }
            }
            // The epoch is raised before teardown, so any in-flight startSession or license
            // callback sees the mismatch.
            ACTION_DISCONNECT -> { sessionEpoch++; stopSession(true) }
            ACTION_CONNECT -> {
                loginRequired = false
                // The waiting tunnel is closed and its flags cleared first; otherwise the active
                // check on the next line would reject this CONNECT.
                if (awaitingLogin) { runCatching { tunnel?.close() }; tunnel = null; awaitingLogin = false; active = false; state = STATE_IDLE }
                if (active || state == STATE_CONNECTING) return START_NOT_STICKY
                createChannel(); startForeground(NOTIFICATION_ID, notification("正在认证云端节点"))
                stopping = false; active = false; state = STATE_CONNECTING; detail = "正在建立安全连接"; lastError = null
                requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
                txBytes = 0; rxBytes = 0
                // Every later step of this connect attempt compares against this captured value.
                val session = ++sessionEpoch
                val host = intent.getStringExtra(EXTRA_HOST)?.trim().orEmpty()
                val port = intent.getIntExtra(EXTRA_PORT, DEFAULT_PORT)
                val username = intent.getStringExtra(EXTRA_USERNAME).orEmpty()
                val password = intent.getStringExtra(EXTRA_PASSWORD).orEmpty()
                // A blank or missing DNS extra falls back to DEFAULT_DNS.
                val dns = intent.getStringExtra(EXTRA_DNS)?.trim()?.ifEmpty { null } ?: DEFAULT_DNS
                worker.execute {
                    runCatching {
                        val profile = ProfileStore(this).load() ?: error("请先登录已激活的账号")
                        CloudAccess.validate(profile)
                        startSession(host, port, username, password, dns, session)
                        // Reached only once startSession returns, and only acts if the session was
                        // neither replaced nor stopped.
                        main.post { if (session == sessionEpoch && !stopping) startLicenseWatch() }
                    }.onFailure {
                        // Failures from a replaced or stopping session are dropped silently.
                        if (session != sessionEpoch || stopping) return@onFailure
                        if (it is CloudAccess.AuthFailure) {
                            loginRequired = true
                            runCatching { ProfileStore(this).clear() }
                        }
                        DiagnosticLog.record("vpn_exception", JSONObject().put("error_type", it::class.java.simpleName))
                        fail("$detail；${it.friendly()}")
                    }
                }
            }
            else -> stopSession(true)
        }
        return START_NOT_STICKY
    }

    /**
     * Checks the arguments, then runs three stages. After each blocking step it rechecks stopping
     * and the epoch, and closes what it has created so far before returning.
     */
    private fun startSession(host: String, port: Int, username: String, password: String, dns: String, session: Long) {
        require(host.isNotEmpty()) { "节点 IP/域名不能为空" }
        require(port in 1..65535) { "节点端口必须为 1..65535" }
        // SOCKS5 username/password authentication stores each length in a single byte, so byte
        // lengths must be 1..255. Multi-byte characters count more than once.
        require(username.toByteArray().size in 1..255) { "SOCKS5 账号长度无效" }
        require(password.toByteArray().size in 1..255) { "SOCKS5 密码长度无效" }
        require(username == password) { "设备认证配置不一致" }
        if (stopping || session != sessionEpoch) return

        DiagnosticLog.record("vpn_stage", JSONObject().put("stage", 1))
        detail = "1/3 正在认证云端节点"
        // protect keeps this socket's own traffic out of the VPN being built.
        val socket = SocksProbe.openAssociation(host, port, username) { protect(it) }
        if (stopping || session != sessionEpoch) { socket.close(); return }
        controlSocket = socket
        // Repeated after the assignment: a stopSession that ran between the two checks saw a null
        // controlSocket, so this socket would otherwise stay open.
        if (stopping || session != sessionEpoch) { socket.close(); return }

        DiagnosticLog.record("vpn_stage", JSONObject().put("stage", 2))
        detail = "2/3 正在建立 Android VPN 接口"
        val builder = Builder()
            .setSession("水牛雷达安全连接")
            .setMtu(1_500)
            .addAddress("198.18.0.1", 32)
            .addAddress("fd00:1:1::1", 128)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer(dns)
            .addAllowedApplication(GAME_PACKAGE)
            .setConfigureIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // setMetered exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        if (stopping || session != sessionEpoch) return
        val descriptor = builder.establish() ?: error("系统未建立 VPN，请重新授权")
        if (stopping || session != sessionEpoch) { descriptor.close(); return }
        tunnel = descriptor

        // The config is written to noBackupFilesDir. The previous engine log is removed before
        // each start.
        val config = File(noBackupFilesDir, "active-tunnel.yml")
        runCatching { File(filesDir, "hev-socks5.log").delete() }
        config.writeText(buildConfig(host, port, username, password))
        configFile = config
        if (stopping || session != sessionEpoch) {
            descriptor.close(); runCatching { config.delete() }; return
        }

        DiagnosticLog.record("vpn_stage", JSONObject().put("stage", 3))
        detail = "3/3 正在启动转发引擎"
        // The engine takes the config path and the interface's raw file descriptor.
        if (!TProxyService.TProxyStartService(config.absolutePath, descriptor.fd)) {
            error("TCP+UDP 转发引擎启动失败")
        }
        if (stopping || session != sessionEpoch) {
            runCatching { TProxyService.TProxyStopService() }
            descriptor.close(); runCatching { config.delete() }; return
        }
        if (!TProxyService.TProxyIsRunning()) error("转发引擎未进入运行状态")
        DiagnosticLog.record("vpn_connected")
        active = true; state = STATE_CONNECTED; detail = "连接已建立 · 三角洲行动"
        connectedAt = SystemClock.elapsedRealtime()
        runCatching {
            val profile = ProfileStore(this).load()
            // A status reporter starts only when the connected host and port match a node in the
            // stored profile.
            val node = profile?.nodes?.firstOrNull { it.host == host && it.port == port }
            if (profile != null && node != null) {
                reportedProfile = profile
                reportedNode = node
                statusReporter = VpnStatusReporter().also {
                    it.start(profile, node) { active && !stopping && !awaitingLogin && session == sessionEpoch }
                }
            }
        }
        updateNotification("连接已建立 · 三角洲行动")
        main.post(monitor)

        // Keeps the worker blocked on the control socket. End of stream throws and ends in fail.
        // When stopSession closes the socket, the read throws too, but the stopping flag makes the
        // failure handler return early.
        while (active && !stopping && session == sessionEpoch) {
            try {
                if (socket.getInputStream().read() < 0) throw IOException("云端控制会话已断开")
            } catch (_: SocketTimeoutException) {
                // A read timeout only means the control connection is idle; keep waiting.
            }
        }
    }

    /**
     * Produces the engine's YAML config. String values pass through yaml(), and the timeouts are
     * in milliseconds.
     */
    private fun buildConfig(host: String, port: Int, username: String, password: String) = """
        tunnel:
          mtu: 1500
          ipv4: 198.18.0.1
          ipv6: 'fd00:1:1::1'
        socks5:
          address: ${host.yaml()}
          port: $port
          udp: 'udp'
          username: ${username.yaml()}
          password: ${password.yaml()}
        misc:
          log-file: ${File(filesDir, "hev-socks5.log").absolutePath.yaml()}
          log-level: error
          connect-timeout: 10000
          tcp-read-write-timeout: 300000
          udp-read-write-timeout: 60000
    """.trimIndent() + "\n"

    /**
     * YAML single-quoted scalars escape a quote by doubling it; for example a'b becomes 'a''b'.
     */
    private fun String.yaml() = "'${replace("'", "''")}'"

    /**
     * Synchronized because it is called both from the main looper and from the worker's failure
     * path. stopping is set first so loops and callbacks bail out. Closing the socket releases the
     * worker, and the engine is stopped before its descriptor is closed.
     */
    @Synchronized
    private fun stopSession(userRequested: Boolean) {
        DiagnosticLog.record(
            if (userRequested) "vpn_stopped" else "vpn_closed",
            JSONObject().put("tx_bytes", txBytes).put("rx_bytes", rxBytes),
        )
        stopping = true
        statusReporter?.stop(reportedProfile, reportedNode)
        statusReporter = null
        reportedProfile = null
        reportedNode = null
        runCatching { controlSocket?.close() }; controlSocket = null
        main.removeCallbacks(monitor)
        runCatching { TProxyService.TProxyStopService() }
        runCatching { tunnel?.close() }; tunnel = null
        runCatching { configFile?.delete() }; configFile = null
        active = false; awaitingLogin = false; connectedAt = 0L; txBytes = 0; rxBytes = 0
        // Only a user stop resets to idle; a failure keeps STATE_ERROR and lastError for the UI.
        if (userRequested) { state = STATE_IDLE; detail = "已断开"; lastError = null }
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    private fun startLicenseWatch() {
        main.removeCallbacks(licenseTick)
        main.postDelayed(licenseTick, 20_000L)
    }

    /**
     * The error state is set before stopSession(false), which leaves state, detail and lastError
     * untouched.
     */
    private fun fail(message: String) {
        DiagnosticLog.record("vpn_failed", JSONObject().put("state", state))
        lastError = message; state = STATE_ERROR; detail = message
        updateNotification("连接失败 · $message")
        stopSession(false)
    }

    /**
     * Branch order matters: SocketTimeoutException is an IOException, so it must come first to get
     * its own message.
     */
    private fun Throwable.friendly(): String = when (this) {
        is SecurityException -> "Android 拒绝 VPN 权限，请关闭其他 VPN 后重新授权"
        is PackageManager.NameNotFoundException -> "请先安装三角洲行动"
        is UnsatisfiedLinkError -> "当前手机 CPU 架构不受转发引擎支持"
        is SocketTimeoutException -> "云端节点连接或认证超时，VPN 未接管游戏"
        is IOException -> message ?: "节点网络连接失败"
        is IllegalArgumentException -> message ?: "设备配置无效"
        is IllegalStateException -> message ?: "VPN 运行状态异常"
        else -> "节点连接失败，请检查网络后重试"
    }

    private fun notification(message: String): Notification {
        // Request codes 0 and 1 keep the open and disconnect PendingIntents distinct.
        val openIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val stopIntent = PendingIntent.getService(this, 1, Intent(this, LocalVpnService::class.java).setAction(ACTION_DISCONNECT), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_vpn_status)
            .setContentTitle("水牛雷达 · 云端节点")
            .setContentText(message).setContentIntent(openIntent).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "断开", stopIntent).build())
            .build()
    }

    private fun updateNotification(message: String) {
        main.post {
            if (!active || stopping) return@post
            // From API 33, posting needs the runtime POST_NOTIFICATIONS permission; without it the
            // update is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return@post
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(message))
        }
    }

    private fun createChannel() = getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "水牛雷达连接", NotificationManager.IMPORTANCE_LOW),
    )

    /**
     * Called when the system takes the VPN away. The session is ended as an error, not as a user
     * stop.
     */
    override fun onRevoke() {
        lastError = "系统撤销了 VPN，可能已启用其他 VPN"
        state = STATE_ERROR; detail = lastError!!
        stopSession(false); super.onRevoke()
    }
    /**
     * Skips teardown if a stop already ran; otherwise counts as user-requested unless already in
     * error. Both executors are interrupted and every pending main-looper callback is cleared.
     */
    override fun onDestroy() { if (!stopping) stopSession(state != STATE_ERROR); worker.shutdownNow(); licenseWorker.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy() }

    companion object {
        const val ACTION_PREPARE = "cn.elteren.radar.action.PREPARE"
        const val ACTION_CONNECT = "cn.elteren.radar.action.CONNECT"
        const val ACTION_DISCONNECT = "cn.elteren.radar.action.DISCONNECT"
        const val EXTRA_REQUEST_ID = "request_id"
        const val EXTRA_HOST = "host"; const val EXTRA_PORT = "port"
        const val EXTRA_USERNAME = "username"; const val EXTRA_PASSWORD = "password"
        const val EXTRA_DNS = "dns"
        const val GAME_PACKAGE = "com.tencent.tmgp.dfm"
        const val STATE_IDLE = "idle"; const val STATE_CONNECTING = "connecting"
        const val STATE_CONNECTED = "connected"; const val STATE_ERROR = "error"
        private const val CHANNEL_ID = "kept_vpn"; private const val NOTIFICATION_ID = 701
        private const val DEFAULT_PORT = 1080
        private const val DEFAULT_DNS = "223.5.5.5"
        /**
         * Service-wide state that other classes read; it is written only inside this class, and
         * volatile because several threads update it.
         */
        @Volatile var detail = "等待连接"
            private set
        @Volatile var active = false
            private set
        @Volatile var requestId = ""
            private set
        @Volatile var loginRequired = false
            private set
        @Volatile var awaitingLogin = false
            private set
        @Volatile var state = STATE_IDLE
            private set
        @Volatile var connectedAt = 0L
            private set
        @Volatile var txBytes = 0L
            private set
        @Volatile var rxBytes = 0L
            private set
        @Volatile var lastError: String? = null
            private set

        /**
         * Uses binary units. For example, 1_572_864 is at least 1_048_576, so it formats as 1.50
         * MB; the decimal separator follows the default locale.
         */
        fun formatBytes(value: Long): String = when {
            value >= 1_073_741_824L -> "%.2f GB".format(value / 1_073_741_824.0)
            value >= 1_048_576L -> "%.2f MB".format(value / 1_048_576.0)
            value >= 1_024L -> "%.1f KB".format(value / 1_024.0)
            else -> "$value B"
        }
    }
}
