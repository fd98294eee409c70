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
    private fun roots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> =
        roots(activity.window.decorView).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun allTexts(): List<String> = nodes().flatMap(::texts).filter(String::isNotBlank)

    /** Taps the control that shows [text]; false when none does. */
    fun tap(text: String): Boolean {
        val node = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && texts(n).any { it == text } }
            ?: nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && texts(n).any { it.contains(text) } }
        return node?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() != null
    }

    /** Types [value] into the field labelled [label]; false when no field has that label. */
    fun type(label: String, value: String): Boolean {
        val node = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null && texts(n).any { it.contains(label) } }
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class, ShadowSocketDescriptor::class])
class AppHost {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private var answered: Any? = null

    @Test
    fun run() {
        BackendStub(onLog = { println("backend: $it") }).start().use { backend ->
            System.setProperty("eldetra.backend.url", backend.url)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = Screen(activity)
            val out = File(System.getProperty("host.screens", "target/screens"))
            var step = 0
            fun show() {
                host(activity)
                println("--- screen ${++step}: " + screen.allTexts().joinToString(" | "))
                screen.png(File(out, "screen-$step.png"))
            }
            screen.idle(1000)
            show()
            for (line in generateSequence(::readLine)) {
                val (verb, rest) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> if (!screen.tap(rest) && !tapNotification(rest)) println("no control shows '$rest'")
                    "type" -> rest.split("=", limit = 2).let { (label, value) ->
                        if (!screen.type(label.trim(), value.trim())) println("no field labelled '${label.trim()}'")
                    }
                    "back" -> activity.onBackPressedDispatcher.onBackPressed()
                    "wait" -> repeat((rest.toDoubleOrNull() ?: 1.0).times(10).toInt()) { screen.idle(100); host(activity) }
                    "quit" -> break
                    "" -> continue
                    else -> println("actions: tap TEXT | type LABEL=TEXT | back | wait SECONDS | quit")
                }
                screen.idle()
                show()
            }
            services.values.forEach { it.destroy() }
        }
    }

    /** What the system would do for the app between two user actions. */
    private fun host(activity: Activity) {
        repeat(5) {
            val shadowActivity = shadowOf(activity)
            // The prompts, answered as a user would: granted.
            shadowActivity.lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
                answered = request
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(
                    request.requestCode,
                    request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
                )
            }
            shadowActivity.nextStartedActivityForResult?.let { started ->
                ShadowVpnService.setPrepareResult(null)
                shadowActivity.receiveResult(started.intent, Activity.RESULT_OK, null)
            }
            // Services the app asked the system to start or stop.
            generateSequence { shadowOf(app).nextStartedService }.forEach { start(it) }
            generateSequence { shadowOf(app).nextStoppedService }.forEach { stop(it) }
            services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val cls = Class.forName(intent.component!!.className) as Class<out Service>
        val controller = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
        controller.withIntent(intent).startCommand(0, services.size)
    }

    private fun stop(intent: Intent) {
        services.remove(Class.forName(intent.component!!.className))?.destroy()
    }

    /** Taps the action titled [title] on one of the app's notifications. */
    private fun tapNotification(title: String): Boolean {
        val manager = app.getSystemService(NotificationManager::class.java)
        val action = manager.activeNotifications.flatMap { it.notification.actions.orEmpty().toList() }
            .firstOrNull { it.title.toString() == title } ?: return false
        action.actionIntent.send()
        return true
    }
}
