/*
 * Handles the notification's disconnect broadcast by asking JipJipVpnService to disconnect with
 * the application context; intents with any other or missing action are ignored.
 */
package com.eldetra.app.jipjip.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the ongoing-notification disconnect action. */
class VpnControlReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == ACTION_DISCONNECT) {
            JipJipVpnService.startDisconnect(context.applicationContext)
        }
    }

    companion object {
        const val ACTION_DISCONNECT = "com.eldetra.app.jipjip.action.DISCONNECT"
    }
}
