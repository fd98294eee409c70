/*
 * Drives EldeTraService through its own start and stop helpers. Each helper queues an intent on
 * the application, which the test reads back and delivers to a service built by Robolectric. The
 * service's log line shows that the tunnel opened, and stopSelf shows that it stopped.
 */
package com.eldetra.app.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EldeTraServiceTest {
    @Test
    fun `connect and disconnect intents drive the tunnel`() {
        val app = RuntimeEnvironment.getApplication()
        // Only queues a start intent; nothing runs until it is delivered below.
        EldeTraService.start(app, TunnelConfig("127.0.0.1", 51820, "ct_1", "Tokyo"))
        val connect = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(EldeTraService::class.java, connect).create().startCommand(0, 1)
        // The log names the tunnel config's label and whether the tunnel opened.
        assertTrue(ShadowLog.getLogsForTag("EldeTraService").any { it.msg == "connect to Tokyo: open=true" })

        EldeTraService.stop(app)
        val disconnect = shadowOf(app).nextStartedService
        assertEquals(EldeTraService.ACTION_DISCONNECT, disconnect.action)
        // The stop intent goes to the same instance with start id 2, and the service must stop
        // itself in response.
        controller.withIntent(disconnect).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
