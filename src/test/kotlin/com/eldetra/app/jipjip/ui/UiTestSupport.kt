package com.eldetra.app.jipjip.ui

import android.app.Activity
import com.eldetra.app.MainActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import stubs.backend.BackendStub
import stubs.host.Screen
import stubs.host.SystemHost
import stubs.host.presentOnlineWifi

/** MainActivity as the app builds it, pointed at [backend]; a user's eyes and hands on its screen. */
class Ui(backend: BackendStub, acceptTerms: Boolean = true) {
    init {
        System.setProperty("eldetra.backend.url", backend.url)
        presentOnlineWifi()
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: Activity = controller.get()
    val screen = Screen(activity)
    private val system = SystemHost(activity)

    init {
        current = this
        if (acceptTerms) agree()
    }

    companion object {
        /** The screen of the running test, closed by [close] after it. */
        var current: Ui? = null

        /**
         * Ends the activity and runs what it left on the main looper: Compose's dispatcher is
         * process-wide and stalls for good if the looper reset drops a task it has posted.
         */
        fun close() {
            current?.controller?.pause()?.stop()?.destroy()
            current?.idle(1000)
            current = null
        }
    }

    /** Agrees to the terms and waits out start-up, which ends once the first node load has been tried. */
    fun agree(): Ui = tap("Agree and Continue").waitUntil("start-up done") {
        !shows("Agree and Continue") && !shows("Restoring…") && (shows("Refresh servers") || shows("Welcome back"))
    }

    fun allTexts(): List<String> = screen.allTexts()

    fun shows(text: String): Boolean = allTexts().any { text in it }

    /** Taps the control that shows [text]. */
    fun tap(text: String): Ui = apply {
        check(screen.tap(text)) { "no control shows '$text': ${allTexts()}" }
        idle()
    }

    /** Types [value] into the field labelled [label]. */
    fun type(label: String, value: String): Ui = apply {
        check(screen.type(label, value)) { "no field labelled '$label': ${allTexts()}" }
        idle()
    }

    fun idle(ms: Long = 200) = screen.idle(ms)

    /** Lets the app and the system work until [text] shows. */
    fun waitFor(text: String): Ui = waitUntil("'$text' shown") { shows(text) }

    fun waitUntil(what: String, timeoutMs: Long = 15_000, done: () -> Boolean): Ui = apply {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what: not within $timeoutMs ms: ${allTexts()}" }
            system.step()
            idle(100)
            Thread.sleep(10)
        }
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
