package com.eldetra.app.jipjip.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.eldetra.app.jipjip.model.ConnectionStatus
import java.net.InetAddress
import java.util.concurrent.Executors

/**
 * The VpnService that hosts the tunnel core. [AndroidVpnServiceEngine] starts it with the
 * connect action after storing the config in [JipJipConnectRequest]; [startDisconnect] stops it.
 * It publishes the status through [JipJipTunnelState] and shows it in [VpnNotification].
 */
class JipJipVpnService : VpnService(), TunnelHost {

    /** Connect, teardown and core callbacks run one at a time here, off the main thread. */
    private val worker = Executors.newSingleThreadExecutor()
    private var core: TunnelCore? = null
    private var tun: ParcelFileDescriptor? = null
    private val protector = JipJipSocketProtector.Protector { protect(it) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // startForegroundService requires startForeground promptly.
                startForeground(
                    VpnNotification.NOTIFICATION_ID,
                    VpnNotification.build(this, ConnectionStatus.CONNECTING, null),
                )
                onWorker { connect() }
            }
            ACTION_DISCONNECT -> onWorker { shutDown(ConnectionStatus.DISCONNECTED) }
        }
        // The config lives in memory only, so a restarted service would have nothing to connect.
        return START_NOT_STICKY
    }

    private fun connect() {
        // A new connect replaces a tunnel that is still up.
        stopCore()
        val config = JipJipConnectRequest.current ?: return shutDown(ConnectionStatus.FAILED)
        val next = TunnelCoreFactory.create()
        // On failure the core has already published its redacted error text.
        if (!next.start(this, config)) return shutDown(ConnectionStatus.FAILED)
        core = next
        JipJipSocketProtector.current = protector
        publish(ConnectionStatus.CONNECTED)
    }

    /** Tears the tunnel down; a failure stays in the notification, a disconnect removes it. */
    private fun shutDown(status: ConnectionStatus) {
        stopCore()
        if (status == ConnectionStatus.FAILED) {
            publish(status)
            stopForeground(STOP_FOREGROUND_DETACH)
        } else {
            JipJipTunnelState.status.value = status
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        stopSelf()
    }

    private fun stopCore() {
        JipJipSocketProtector.clearIfCurrent(protector)
        core?.stop()
        core = null
        runCatching { tun?.close() }
        tun = null
    }

    private fun publish(status: ConnectionStatus) {
        getSystemService(NotificationManager::class.java)
            .notify(VpnNotification.NOTIFICATION_ID, VpnNotification.build(this, status, null))
        JipJipTunnelState.status.value = status
    }

    private fun onWorker(block: () -> Unit) {
        if (!worker.isShutdown) worker.execute(block)
    }

    override fun protectSocket(fd: Int): Boolean = protect(fd)

    override fun establishTun(spec: TunSpec): Int {
        val builder = Builder()
            .setSession(spec.sessionName)
            .setMtu(spec.mtu)
            .addAddress(InetAddress.getByName(spec.inet4Address), spec.inet4PrefixLength)
        spec.dnsServers.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        // With auto-route and no routes of its own, the tun takes the default route.
        val routes = spec.routes.ifEmpty { if (spec.autoRoute) listOf(TunRoute("0.0.0.0", 0)) else emptyList() }
        routes.forEach { builder.addRoute(InetAddress.getByName(it.address), it.prefix) }
        // Null when the VPN consent is missing or was revoked.
        val established = builder.establish() ?: return -1
        runCatching { tun?.close() }
        tun = established
        return established.fd
    }

    override fun systemContext(): Context = this

    override fun onCoreStopped(reason: String) {
        onWorker { shutDown(ConnectionStatus.FAILED) }
    }

    override fun onRevoke() {
        onWorker { shutDown(ConnectionStatus.DISCONNECTED) }
    }

    override fun onDestroy() {
        onWorker {
            if (core != null || tun != null) {
                stopCore()
                JipJipTunnelState.status.value = ConnectionStatus.DISCONNECTED
            }
        }
        worker.shutdown()
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "com.eldetra.app.jipjip.CONNECT"
        const val ACTION_DISCONNECT = "com.eldetra.app.jipjip.DISCONNECT"

        /** Asks the service to tear the tunnel down; a service not running is started to do so. */
        fun startDisconnect(context: Context) {
            context.startService(Intent(context, JipJipVpnService::class.java).setAction(ACTION_DISCONNECT))
        }
    }
}
