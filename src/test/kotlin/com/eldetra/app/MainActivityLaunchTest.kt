package com.eldetra.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub
import stubs.host.Screen

@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {
    @Test
    fun `launch leaves the splash for the app theme and shows the terms gate`() {
        BackendStub().start().use { backend ->
            System.setProperty("eldetra.backend.url", backend.url)
            // setup() takes the activity through create, start and resume before the screen is
            // read.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = Screen(activity)
            screen.idle(2000)

            // installSplashScreen() swapped the starting theme for postSplashScreenTheme.
            assertEquals(R.style.Theme_Eldetra, activity.themeResId)
            // The failure message lists every visible text, so a failing run shows what appeared
            // instead.
            assertTrue(screen.allTexts().toString(), "Agree and Continue" in screen.allTexts())
        }
    }
}
