package com.eldetra.app.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

/**
 * Android [VpnService] host. It routes connect/disconnect intents into the swappable [VpnTunnel],
 * currently the no-op [PlaceholderVpnTunnel].
 *
 * No TUN interface is created, so this service does not yet route device traffic.
 */
class EldeTraService : VpnService() {

    private val tunnel: VpnTunnel = PlaceholderVpnTunnel()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, which matches no branch. The tunnel is
        // therefore not reopened after the system recreates the service.
        when (intent?.action) {
            ACTION_CONNECT -> {
                // Missing extras become empty strings and port 0. Nothing here validates them.
                val config = TunnelConfig(
                    host = intent.getStringExtra(EXTRA_HOST).orEmpty(),
                    port = intent.getIntExtra(EXTRA_PORT, 0),
                    token = intent.getStringExtra(EXTRA_TOKEN).orEmpty(),
                    nodeName = intent.getStringExtra(EXTRA_NODE_NAME).orEmpty(),
                )
                val opened = tunnel.open(config)
                Log.i(TAG, "connect to ${config.nodeName}: open=$opened")
            }
            ACTION_DISCONNECT -> {
                tunnel.close()
                // onDestroy closes the tunnel again after stopSelf, so close() must tolerate being
                // called twice.
                stopSelf()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        tunnel.close()
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "com.eldetra.app.CONNECT"
        const val ACTION_DISCONNECT = "com.eldetra.app.DISCONNECT"
        const val EXTRA_HOST = "host"
        const val EXTRA_PORT = "port"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_NODE_NAME = "node_name"

        private const val TAG = "EldeTraService"

        /** Ask the service to start the tunnel to [config]. */
        fun start(context: Context, config: TunnelConfig) {
            val intent = Intent(context, EldeTraService::class.java).apply {
                action = ACTION_CONNECT
                putExtra(EXTRA_HOST, config.host)
                putExtra(EXTRA_PORT, config.port)
                putExtra(EXTRA_TOKEN, config.token)
                putExtra(EXTRA_NODE_NAME, config.nodeName)
            }
            context.startService(intent)
        }

        /** Ask the service to tear the tunnel down. */
        fun stop(context: Context) {
            val intent = Intent(context, EldeTraService::class.java).apply {
                action = ACTION_DISCONNECT
            }
            // If the service is not running, this creates it just to handle the stop, and it then
            // stops itself.
            context.startService(intent)
        }
    }
}
