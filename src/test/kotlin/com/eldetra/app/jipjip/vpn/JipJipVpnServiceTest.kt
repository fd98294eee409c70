/*
 * Tests the JipJip VPN path under Robolectric, from engine connect to service stop. connect() runs
 * the engine, takes the start intent it queued on the application, and hands that intent to a
 * JipJipVpnService built by Robolectric. The core then asks ShadowTunBuilder for the interface,
 * and the test checks the status, the notification, the Disconnect action and the ways a start or
 * a running core can fail. The last two tests run SingBoxConfig and RealCoreProvider directly,
 * with no service. JipJipTunnelState, ShadowTunBuilder's fields and SingBoxTunnelCore's setupDone
 * flag outlive a test, so setUp and tearDown reset them.
 */
package com.eldetra.app.jipjip.vpn

import android.app.Notification
import android.app.NotificationManager
import com.eldetra.app.di.AppContainer
import com.eldetra.app.jipjip.config.RealityParams
import com.eldetra.app.jipjip.config.RuntimeConnectConfig
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.Transport
import com.eldetra.app.waitUntil
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.host.ShadowProtectingVpnService
import stubs.host.ShadowSocketDescriptor
import stubs.host.ShadowTunBuilder

/**
 * The shadows let the core run without a device: ShadowTunBuilder records the requested interface
 * and keeps the open tun, its consent flag decides whether establishing succeeds, and
 * ShadowProtectingVpnService collects the protected socket fds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class, ShadowSocketDescriptor::class])
class JipJipVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own engine from a fresh
     * AppContainer.
     */
    private val engine = AppContainer(app).jipJipEngine
    /**
     * Set by connect() and destroyed in tearDown; it stays null if a test never connects.
     */
    private var service: ServiceController<JipJipVpnService>? = null

    /**
     * Field values that the config test asserts later: entryDomain and port become server:port,
     * tlsServerName the TLS server_name, and wsHost and wsPath the WebSocket Host header and path.
     */
    private val ws = RuntimeConnectConfig(
        nodeId = "cf-1", transport = Transport.CLOUDFLARE_WS, entryDomain = "entry.test", port = 443,
        tlsServerName = "sni.test", wsHost = "host.test", wsPath = "/wspath123",
        uuid = "123e4567-e89b-12d3-a456-426614174000", expiresAtEpochMs = null, configVersion = 1,
    )

    /** libbox is set up once per process; each test has its own files dir. */
    @Before
    fun setUp() = ReflectionHelpers.setStaticField(SingBoxTunnelCore::class.java, "setupDone", false)

    @After
    fun tearDown() {
        // Destroyed first, so the service is finished before the shared state below is reset.
        service?.destroy()
        // Only the FAILED test sets consent to false, so it is restored here for the tests that
        // follow.
        ShadowTunBuilder.consent = true
        // The tunnel status is process-wide, so a FAILED or CONNECTED value would otherwise carry
        // into the next test.
        JipJipTunnelState.status.value = ConnectionStatus.DISCONNECTED
    }

    /** Connects through the engine and hands its start request to the service. */
    private fun connect(config: RuntimeConnectConfig) {
        runBlocking { engine.connect(config) }
        // engine.connect only queues a start request on the application; the service runs only
        // when it is built with that intent, created and given startCommand with start id 1.
        service = Robolectric.buildService(JipJipVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Ends on success and on failure alike, so the FAILED test can use the same path.
        waitUntil { !engine.status().isBusy }
    }

    /** Delivers the service's stop request, as the system would. */
    private fun deliverDisconnect() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(JipJipVpnService.ACTION_DISCONNECT, intent.action)
        // The stop request goes to the same service instance with start id 2, as a second start
        // would.
        service!!.withIntent(intent).startCommand(0, 2)
        assertEquals(ConnectionStatus.DISCONNECTED, awaitStop())
    }

    /** Waits until the service has stopped itself and returns the status it left. */
    private fun awaitStop(): ConnectionStatus {
        // The status is read only after the service has called stopSelf, so it is the value the
        // service left at shutdown.
        waitUntil { shadowOf(service!!.get()).isStoppedBySelf }
        return engine.status()
    }

    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(VpnNotification.NOTIFICATION_ID)

    @Test
    fun `connect brings the tunnel up through the service and the core, and disconnect takes it down`() {
        connect(ws)
        assertEquals(ConnectionStatus.CONNECTED, engine.status())
        // The string records the builder calls: session name, MTU, address, route and DNS server.
        assertEquals("JipJip VPN mtu=1500 [172.19.0.1/30] [0.0.0.0/0] [172.19.0.2]", ShadowTunBuilder.requested)
        assertTrue(ShadowProtectingVpnService.protectedFds.isNotEmpty())
        // A socket protector is registered while the tunnel is up, and deliverDisconnect must
        // clear it again.
        assertTrue(JipJipSocketProtector.current != null)

        runBlocking { engine.disconnect() }
        deliverDisconnect()
        assertNull(JipJipSocketProtector.current)
    }

    @Test
    fun `the notification shows the status and its Disconnect action stops the tunnel`() {
        connect(ws)
        val connected = notification()
        assertEquals("Connected", connected.extras.getString(Notification.EXTRA_TEXT))
        val action = connected.actions.single()
        assertEquals("Disconnect", action.title)

        // The action's PendingIntent is sent to VpnControlReceiver by hand, and deliverDisconnect
        // then expects the disconnect intent that the receiver queued.
        VpnControlReceiver().onReceive(app, shadowOf(action.actionIntent).savedIntent)
        deliverDisconnect()
    }

    @Test
    fun `a core that fails to start leaves FAILED with its error text`() {
        // With consent off the TUN cannot be established, so the core fails to start.
        ShadowTunBuilder.consent = false
        connect(ws)
        assertEquals(ConnectionStatus.FAILED, engine.status())
        assertEquals("failed to establish TUN interface", JipJipTunnelState.lastErrorText.value)
        assertEquals("Connection failed", notification().extras.getString(Notification.EXTRA_TEXT))
        // The failed notification has no actions at all, so actions is null rather than an empty
        // array.
        assertNull(notification().actions)
    }

    @Test
    fun `a core that stops by itself fails the tunnel and stops the service`() {
        connect(ws)
        // Closing the tun behind the core's back makes the core stop on its own, with no
        // disconnect request.
        ShadowTunBuilder.tun!!.close()
        assertEquals(ConnectionStatus.FAILED, awaitStop())
        assertEquals("ERROR tun: device closed", JipJipTunnelState.lastErrorText.value)
    }

    @Test
    fun `the sing-box config carries WebSocket over TLS or REALITY per transport`() {
        // single() fails unless the built config has exactly one outbound.
        fun outbound(config: RuntimeConnectConfig) =
            Json.parseToJsonElement(SingBoxConfig.build(config)).jsonObject["outbounds"]!!.jsonArray.single().jsonObject
        val cloudflare = outbound(ws.copy(transport = Transport.CLOUDFLARE_GRPC))
        // server_port is a JSON number, so its toString has no quotes: "entry.test" and 443 give
        // "entry.test:443".
        assertEquals("entry.test:443", "${cloudflare["server"]!!.jsonPrimitive.content}:${cloudflare["server_port"]}")
        assertEquals(ws.uuid, cloudflare["uuid"]!!.jsonPrimitive.content)
        // Whole JSON strings are compared, so extra keys or a different key order also fail the
        // test.
        assertEquals("""{"enabled":true,"server_name":"sni.test"}""", cloudflare["tls"].toString())
        assertEquals("""{"type":"ws","path":"/wspath123","headers":{"Host":"host.test"}}""", cloudflare["transport"].toString())

        // Traced through the asserts below: "r.test" becomes server_name, "pbk" public_key, "0a"
        // short_id, "firefox" the uTLS fingerprint and "xtls-rprx-vision" the flow.
        val reality = RealityParams("r.test", "pbk", "0a", "firefox", "xtls-rprx-vision")
        val direct = outbound(ws.copy(transport = Transport.DIRECT_REALITY, reality = reality))
        assertEquals("xtls-rprx-vision", direct["flow"]!!.jsonPrimitive.content)
        assertEquals(
            """{"enabled":true,"server_name":"r.test","utls":{"enabled":true,"fingerprint":"firefox"},""" +
                """"reality":{"enabled":true,"public_key":"pbk","short_id":"0a"}}""",
            direct["tls"].toString(),
        )
        // A REALITY outbound has no transport block at all.
        assertNull(direct["transport"])
    }

    @Test
    fun `openTun hands the config's tun inbound to the host as a TunSpec`() {
        val specs = mutableListOf<TunSpec>()
        // A fake host that protects any fd, records each TunSpec, returns fd 0 and ignores stops.
        val host = object : TunnelHost {
            override fun protectSocket(fd: Int) = true
            override fun establishTun(spec: TunSpec): Int = 0.also { specs += spec }
            override fun systemContext() = app
            override fun onCoreStopped(reason: String) {}
        }
        val core = RealCoreProvider.create()
        assertTrue(core.start(host, ws))
        core.stop()
        // The spec holds the same name, MTU, address and DNS server that the service test sees in
        // ShadowTunBuilder.requested.
        assertEquals(listOf(TunSpec("JipJip VPN", 1500, "172.19.0.1", 30, listOf("172.19.0.2"), emptyList(), true)), specs)
    }
}
