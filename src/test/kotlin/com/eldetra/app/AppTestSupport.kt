package com.eldetra.app

import android.os.Looper
import com.eldetra.app.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

/** Runs the main looper until [done] holds, failing after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** An [AppContainer] pointed at [backendUrl] through the backend-address setting. */
fun appContainer(backendUrl: String): AppContainer {
    System.setProperty("eldetra.backend.url", backendUrl)
    return AppContainer(RuntimeEnvironment.getApplication())
}

/** Registers and verifies [email] through the app's repository; the code is read from the stand-in's mail log. */
fun verifiedAccount(c: AppContainer, stub: BackendStub, email: String, password: String = "password1") = runBlocking {
    c.authRepository.register(email, password)
    val code = stub.log.last { it.startsWith("verification code for $email") }.substringAfterLast(' ')
    c.authRepository.verifyRegister(email, code)
}

/** Test-only upgrade: the stand-in's account [email] is paid until [untilEpochMs]. */
fun BackendStub.setPremium(email: String, untilEpochMs: Long = clock() + 30 * 86_400_000L) =
    synchronized(this) { account(email).paidUntil = untilEpochMs }

/** Test-only usage: [bytes] counted against the stand-in's account [email] this period. */
fun BackendStub.setUsedBytes(email: String, bytes: Long) = synchronized(this) { account(email).usedBytes = bytes }
