// The start of the app on this machine: it plays the Android host's part, under Robolectric, for
// MainActivity, with the backend stand-in (stubs/backend) running in-process. Not part of the app.
package stubs.host

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.eldetra.app.MainActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.BackendStub

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The screen of [activity] as Compose's semantics tree shows it, and a user's hands on it. */
class Screen(val activity: Activity) {
    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Semantics nodes of the activity's window and of every dialog showing over it. */
    fun nodes(): List<SemanticsNode> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .flatMap(::roots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun allTexts(): List<String> = nodes().flatMap(::texts).filter(String::isNotBlank)

    /** Taps the control that shows [text] (exactly, else within a longer text); false when none does. */
    fun tap(text: String): Boolean {
        val controls = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val node = controls.firstOrNull { text in texts(it) } ?: controls.firstOrNull { n -> texts(n).any { text in it } }
        return node?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() != null
    }

    /** Types [value] into the field labelled [label]; false when no field has that label. */
    fun type(label: String, value: String): Boolean {
        val node = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null && label in texts(n) }
        return node?.config?.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(value)) != null
    }

    fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun png(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The network of a phone online: one connected Wi-Fi network that has internet and is validated. */
fun presentOnlineWifi() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).clearAllNetworks()
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED))
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}

/** What the system does for the app between two user actions: prompts answered, services run. */
class SystemHost(private val activity: Activity) {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private var answered: Any? = null

    fun step() {
        val shadowActivity = shadowOf(activity)
        // The prompts, answered as a user would: granted.
        shadowActivity.lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
            answered = request
            // Every permission request is granted at once, with no prompt. On Android the user
            // sees a prompt and may deny some or all of the permissions.
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        // Every activity started for a result, the VPN consent screen included, gets RESULT_OK
        // with no data. Android instead shows the user a consent dialog, and cancelling it gives
        // RESULT_CANCELED.
        shadowActivity.nextStartedActivityForResult?.let { started ->
            ShadowVpnService.setPrepareResult(null)
            shadowActivity.receiveResult(started.intent, Activity.RESULT_OK, null)
        }
        // Services the app asked the system to start or stop.
        generateSequence { shadowOf(app).nextStartedService }.forEach(::start)
        generateSequence { shadowOf(app).nextStoppedService }.forEach { services.remove(Class.forName(it.component!!.className))?.destroy() }
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val cls = Class.forName(intent.component!!.className) as Class<out Service>
        // Every start passes flags 0 and start id 1. Android gives each start request its own
        // rising start id, which stopSelf(startId) compares against the latest one.
        services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, 1)
    }

    /** Taps the action titled [title] on one of the app's notifications; false when none has it. */
    fun tapNotification(title: String): Boolean {
        val action = app.getSystemService(NotificationManager::class.java).activeNotifications
            .flatMap { it.notification.actions.orEmpty().toList() }
            .firstOrNull { it.title.toString() == title } ?: return false
        action.actionIntent.send()
        return true
    }

    fun stopServices() = services.values.forEach { it.destroy() }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class, ShadowSocketDescriptor::class])
class AppHost {
    @Test
    fun run() {
        BackendStub(onLog = { println("backend: $it") }).start().use { backend ->
            System.setProperty("eldetra.backend.url", backend.url)
            presentOnlineWifi()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = Screen(activity)
            val system = SystemHost(activity)
            val out = File(System.getProperty("host.screens", "target/screens"))
            var step = 0
            fun settle(ms: Long) = repeat((ms / 100).toInt().coerceAtLeast(1)) { system.step(); screen.idle(100) }
            fun show() {
                println("--- screen ${++step}: " + screen.allTexts().joinToString(" | "))
                screen.png(File(out, "screen-$step.png"))
            }
            settle(1000)
            show()
            for (line in generateSequence(::readLine)) {
                val (verb, rest) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> if (!screen.tap(rest) && !system.tapNotification(rest)) println("no control shows '$rest'")
                    "type" -> rest.split("=", limit = 2).let { (label, value) ->
                        if (!screen.type(label.trim(), value.trim())) println("no field labelled '${label.trim()}'")
                    }
                    "back" -> activity.onBackPressedDispatcher.onBackPressed()
                    "wait" -> settle(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    "quit" -> break
                    "" -> continue
                    else -> println("actions: tap TEXT | type LABEL=TEXT | back | wait SECONDS | quit")
                }
                settle(500)
                show()
            }
            system.stopServices()
        }
    }
}
