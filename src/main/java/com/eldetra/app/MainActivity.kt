/*
 * Hosts the app's single Compose screen behind a splash screen and handles the system prompts that
 * screen needs. onCreate installs the splash, keeps it up while the view model reports booting or
 * until a minimum hold passes, then fades it out. It then makes the system bars transparent, asks
 * for notification permission where required and hands the view model and requestVpnPermission to
 * JipJipRoot. VPN consent results reach the UI through the callback stored in onVpnConsent.
 */
package com.eldetra.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.animation.AccelerateInterpolator
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.eldetra.app.di.AppContainer
import com.eldetra.app.di.AppViewModelFactory
import com.eldetra.app.jipjip.ui.JipJipRoot
import com.eldetra.app.jipjip.ui.JipJipViewModel

@Suppress("TooManyFunctions")
class MainActivity : ComponentActivity() {

    private val container by lazy { AppContainer(this) }
    private val factory by lazy { AppViewModelFactory(container) }
    private val jipJipViewModel: JipJipViewModel by viewModels { factory }

    /**
     * Holds the callback of the latest VPN request, so only the most recent caller hears the
     * result; it starts as a no-op.
     */
    private var onVpnConsent: (Boolean) -> Unit = {}

    /**
     * Registered as a field so it exists before the activity starts, which the Activity Result API
     * requires.
     */
    private val vpnConsentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        onVpnConsent(result.resultCode == RESULT_OK)
    }

    /**
     * The result is ignored, so a denial changes nothing here.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()

        // The anchor lives in the companion, so it is set once per process and a recreated
        // activity does not restart the hold.
        if (splashAnchorUptimeMs == 0L) {
            splashAnchorUptimeMs = SystemClock.uptimeMillis()
        }

        // With the anchor at 10,000 ms uptime, the splash stays until 10,800 ms even after booting
        // ends, and past that only while booting is true.
        splash.setKeepOnScreenCondition {
            jipJipViewModel.state.value.booting ||
                SystemClock.uptimeMillis() - splashAnchorUptimeMs < SPLASH_HOLD_MS
        }

        splash.setOnExitAnimationListener { splashScreen ->
            val transitionsDisabled =
                Settings.Global.getFloat(
                    contentResolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                ) == 0f

            // An animator scale of 0 means animations are off, so the splash is removed at once
            // instead of fading.
            if (transitionsDisabled) {
                splashScreen.remove()
                return@setOnExitAnimationListener
            }

            splashScreen.view
                .animate()
                .alpha(0f)
                .setDuration(SPLASH_FADE_MS)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { splashScreen.remove() }
                .start()
        }

        super.onCreate(savedInstanceState)

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
        )

        requestNotificationPermissionIfNeeded()

        // Diagnostic: surface the device's WireGuard public key (public key only).
        Log.i("MainActivity", "wg-device-pubkey=${container.wgDevicePublicKey}")

        setContent {
            JipJipRoot(
                jipJipViewModel,
                ::requestVpnPermission,
            )
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS needs a runtime grant only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun requestVpnPermission(callback: (Boolean) -> Unit) {
        // prepare returns null when consent is already held, so the callback gets true at once;
        // otherwise the dialog result is true only for RESULT_OK.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            callback(true)
        } else {
            onVpnConsent = callback
            vpnConsentLauncher.launch(intent)
        }
    }

    private companion object {
        const val SPLASH_HOLD_MS = 800L
        const val SPLASH_FADE_MS = 200L
        var splashAnchorUptimeMs = 0L
    }
}
