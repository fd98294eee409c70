/*
 * Builds the VPN status notification: build first makes sure the low-importance channel exists,
 * maps the ConnectionStatus to a short text, and adds a tap intent that opens the app's launch
 * activity when one exists. While the status is active or busy, the notification is ongoing and
 * carries a Disconnect action whose broadcast goes to VpnControlReceiver. Channel setup runs on
 * every build but creates the channel only once.
 */
package com.eldetra.app.jipjip.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import com.eldetra.app.jipjip.model.ConnectionStatus

/** Standard foreground VPN status notification with a disconnect action. */
object VpnNotification {
    const val CHANNEL_ID = "jipjip_vpn_status"
    const val NOTIFICATION_ID = 1001

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26 (O); older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // The lookup makes repeated calls cheap and leaves an existing channel as it is.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "VPN status",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Shows the JipJip VPN connection status."
                    setShowBadge(false)
                }
                manager.createNotificationChannel(channel)
            }
        }
    }

    fun build(context: Context, status: ConnectionStatus, nodeName: String?): Notification {
        ensureChannel(context)

        // The when is exhaustive over ConnectionStatus, so adding a status forces a text choice
        // here; the node name shows only for CONNECTED, e.g. "Connected · nodeA", and a null name
        // gives plain "Connected".
        val text = when (status) {
            ConnectionStatus.CONNECTED ->
                if (nodeName != null) "Connected · $nodeName" else "Connected"
            ConnectionStatus.CONNECTED_NO_INTERNET -> "Connected · no internet"
            ConnectionStatus.CONNECTION_UNAVAILABLE -> "Connection unavailable"
            ConnectionStatus.REVOKED -> "Not protected · access ended"
            ConnectionStatus.RECONNECTING -> "Reconnecting…"
            ConnectionStatus.CONNECTING,
            ConnectionStatus.PREPARING,
            ConnectionStatus.VERIFYING -> "Connecting…"
            ConnectionStatus.DISCONNECTING -> "Disconnecting…"
            ConnectionStatus.FAILED,
            ConnectionStatus.NODE_UNAVAILABLE -> "Connection failed"
            ConnectionStatus.DISCONNECTED,
            ConnectionStatus.LOADING_NODES,
            ConnectionStatus.READY,
            ConnectionStatus.STALE_SYSTEM_VPN -> "Not connected"
        }
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // getLaunchIntentForPackage can return null, and then the notification gets no tap action.
        val openPending = launchIntent?.let {
            PendingIntent.getActivity(
                context, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT or pendingFlags(),
            )
        }
        // Request code 1 keeps this PendingIntent distinct from the open intent's code 0.
        val disconnectPendingIntent = PendingIntent.getBroadcast(
            context,
            1,
            Intent(context, VpnControlReceiver::class.java).setAction(VpnControlReceiver.ACTION_DISCONNECT),
            PendingIntent.FLAG_UPDATE_CURRENT or pendingFlags(),
        )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        builder
            .setContentTitle("JipJip VPN")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(status.isActive || status.isBusy)
            .setOnlyAlertOnce(true)
        openPending?.let { builder.setContentIntent(it) }
        // Same condition as setOngoing, so a dismissible notification never shows Disconnect.
        if (status.isActive || status.isBusy) {
            val icon = Icon.createWithResource(context, android.R.drawable.ic_menu_close_clear_cancel)
            builder.addAction(
                Notification.Action.Builder(icon, "Disconnect", disconnectPendingIntent).build(),
            )
        }
        return builder.build()
    }

    /**
     * API 31 and later require every PendingIntent to declare mutability; these intents need no
     * filling in by the receiver.
     */
    private fun pendingFlags(): Int = PendingIntent.FLAG_IMMUTABLE
}
