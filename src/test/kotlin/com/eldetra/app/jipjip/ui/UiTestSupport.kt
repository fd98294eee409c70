package com.eldetra.app.jipjip.ui

import android.app.Activity
import android.app.Service
import android.content.Intent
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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.BackendStub
import java.time.Duration

/** MainActivity as the app builds it, pointed at [backend]; a user's eyes and hands on its screen. */
class Ui(backend: BackendStub, acceptTerms: Boolean = true) {
    init {
        System.setProperty("eldetra.backend.url", backend.url)
    }

    val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    init {
        if (acceptTerms) agree()
    }

    /** Agrees to the terms and waits out start-up, which ends once the first node load has been tried. */
    fun agree(): Ui = tap("Agree and Continue").waitUntil("start-up done") {
        !shows("Agree and Continue") && !shows("Restoring…") && (shows("Refresh servers") || shows("Welcome back"))
    }

    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Semantics nodes of the activity's window and of every dialog showing over it. */
    fun nodes(): List<SemanticsNode> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .flatMap(::roots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun allTexts(): List<String> = nodes().flatMap(::texts)

    fun shows(text: String): Boolean = allTexts().any { text in it }

    /** Taps the control that shows exactly [text]. */
    fun tap(text: String): Ui = apply {
        val node = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && text in texts(n) }
        checkNotNull(node?.config?.get(SemanticsActions.OnClick)?.action) { "no control shows '$text': ${allTexts()}" }()
        idle()
    }

    /** Types [value] into the field labelled [label]. */
    fun type(label: String, value: String): Ui = apply {
        val node = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null && label in texts(n) }
        checkNotNull(node?.config?.get(SemanticsActions.SetText)?.action) { "no field labelled '$label': ${allTexts()}" }(AnnotatedString(value))
        idle()
    }

    fun idle(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the app and the system work until [text] shows. */
    fun waitFor(text: String): Ui = waitUntil("'$text' shown") { shows(text) }

    fun waitUntil(what: String, timeoutMs: Long = 15_000, done: () -> Boolean): Ui = apply {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what: not within $timeoutMs ms: ${allTexts()}" }
            system()
            idle(100)
            Thread.sleep(10)
        }
    }

    /** The system's part: the VPN consent granted, and the services the app starts or stops run. */
    @Suppress("UNCHECKED_CAST")
    private fun system() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(activity).nextStartedActivityForResult?.let {
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent: Intent ->
            val cls = Class.forName(intent.component!!.className) as Class<out Service>
            services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        generateSequence { shadowOf(app).nextStoppedService }.forEach { services.remove(Class.forName(it.component!!.className))?.destroy() }
    }
}

/** An account registered and verified on the stand-in, as another client would. */
fun BackendStub.newAccount(email: String, password: String = "password1") {
    fun post(path: String, body: String) = OkHttpClient().newCall(
        Request.Builder().url(url + path).post(body.toRequestBody("application/json".toMediaType())).build(),
    ).execute().close()
    post("/v1/auth/register", """{"email":"$email","password":"$password"}""")
    post("/v1/auth/register/verify", """{"email":"$email","code":"${code("verification code for $email")}"}""")
}

/** The last code the stand-in wrote to its log under [prefix]. */
fun BackendStub.code(prefix: String): String = log.last { it.startsWith(prefix) }.substringAfterLast(' ')

/** The sign-in surface, opened from home unless a guest's start-up already opened it. */
fun Ui.signInSurface(): Ui = if (shows("Welcome back")) this else tap("Sign in")

/** Home, after closing the sign-in surface if it is open. */
fun Ui.home(): Ui = if (shows("Welcome back")) tap("Close") else this

fun Ui.signIn(email: String, password: String = "password1"): Ui =
    signInSurface().type("Email", email).type("Password", password).tap("Sign in").waitFor("Synced")
