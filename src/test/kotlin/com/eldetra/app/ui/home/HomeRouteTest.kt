/*
 * Drives HomeRoute, hosted in a plain ComponentActivity, and its HomeViewModel from
 * AppViewModelFactory against a BackendStub. nodes() finds the Compose root in the view tree and
 * lists its merged semantics nodes; texts() and click() read and press those nodes by their label.
 * The first test connects through the WireGuard launcher and then disconnects, stepping SystemHost
 * while it waits. The second uses the view model alone to cover a connect cancelled during its
 * token request and a connect without VPN consent.
 */
package com.eldetra.app.ui.home

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.eldetra.app.appContainer
import com.eldetra.app.data.api.NodeDto
import com.eldetra.app.di.AppViewModelFactory
import com.eldetra.app.verifiedAccount
import com.eldetra.app.vpn.AndroidVpnLauncher
import com.eldetra.app.vpn.VpnStatus
import com.eldetra.app.waitUntil
import com.wireguard.android.backend.GoBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.backend.BackendStub
import stubs.host.ShadowProtectingVpnService
import stubs.host.ShadowSocketDescriptor
import stubs.host.ShadowTunBuilder
import stubs.host.SystemHost

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class, ShadowSocketDescriptor::class])
class HomeRouteTest {
    /**
     * One server per test instance, closed after each test.
     */
    private val stub = BackendStub().start()

    @After fun stop() = stub.close()

    @Test
    fun `load, connect through the WireGuard launcher, disconnect`() {
        val c = appContainer(stub.url)
        verifiedAccount(c, stub, "bo@example.com")
        // A null prepare result means VPN consent is already granted, so connecting does not stop
        // for it.
        ShadowVpnService.setPrepareResult(null)
        val vm = AppViewModelFactory(c).create(HomeViewModel::class.java)
        // setup() runs the activity through create, start and resume before the content is set.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { HomeRoute(vm) }

        // Each text must equal one whole entry of texts(), not just a part of one.
        waitUntil { texts(activity).containsAll(listOf("Free", "Frankfurt", "Free Node", "DE")) }
        assertEquals(listOf("fra-1", "ams-1", "nyc-1"), vm.state.value.nodes.map { it.id })
        val system = SystemHost(activity)
        click(activity, "Connect")
        waitUntil { "Connected · Frankfurt" in texts(activity) }
        // Exactly one token request, for fra-1, the first node loaded.
        assertEquals(1, stub.log.count { it.startsWith("connect token for bo@example.com on fra-1") })

        // Disconnect at once: the launcher closes the tunnel only after its open, which the WireGuard
        // backend ends by starting its VpnService and turning the tunnel on in wg-go.
        click(activity, "Disconnect")
        waitUntil {
            // Each poll lets SystemHost run one step, so the launcher's open can finish while the
            // test waits.
            system.step()
            val log = ShadowLog.getLogsForTag("WireGuardVpnLauncher").map { it.msg }
            "Disconnected" in texts(activity) && log.any { it.endsWith("open=true") } && "disconnect" in log && wgTunnels().isEmpty()
        }
    }

    @Test
    fun `a connect stopped while its token is requested, or without VPN consent, ends with no connection`() {
        val c = appContainer(stub.url)
        verifiedAccount(c, stub, "cy@example.com")
        // Built directly, since this test never loads the node list.
        val node = NodeDto("fra-1", "Frankfurt")
        ShadowVpnService.setPrepareResult(null)
        val vm = AppViewModelFactory(c).create(HomeViewModel::class.java)
        vm.connect(node)
        // Cancelled right after starting, before the token request can come back.
        vm.disconnect()
        // Long enough for the token request to come back, as it would without the cancel.
        val settled = System.currentTimeMillis() + 1_000
        waitUntil { System.currentTimeMillis() > settled }
        assertEquals(VpnStatus.DISCONNECTED, vm.state.value.connection)

        // A non-null prepare result means VPN consent is still needed.
        ShadowVpnService.setPrepareResult(Intent())
        // Built by hand rather than through the factory, so that its launcher is an
        // AndroidVpnLauncher on the application.
        val withConsentCheck = HomeViewModel(c.homeRepository, c.vpnRepository, AndroidVpnLauncher(RuntimeEnvironment.getApplication()))
        withConsentCheck.connect(node)
        // Waits for any state other than CONNECTING, then requires FAILED.
        waitUntil { withConsentCheck.state.value.connection != VpnStatus.CONNECTING }
        assertEquals(VpnStatus.FAILED, withConsentCheck.state.value.connection)
    }

    /** The settings of each tunnel that wg-go holds. */
    private fun wgTunnels() = (0 until 16).mapNotNull {
        // Asks wg-go for handles 0 to 15; a handle with no tunnel gives null and is dropped.
        ReflectionHelpers.callStaticMethod<String?>(GoBackend::class.java, "wgGetConfig", ClassParameter.from(Int::class.java, it))
    }

    private fun nodes(activity: ComponentActivity): List<SemanticsNode> {
        // Depth-first search for the first view that is a ViewRootForTest, which is the Compose
        // root.
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Merged semantics put a button's label and its click action on one node, which click()
        // relies on. The !! fails if no Compose content is set.
        return find(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun texts(activity: ComponentActivity) =
        nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun click(activity: ComponentActivity, label: String) {
        // The label must match exactly, and the node must be clickable; first throws if no node
        // qualifies.
        val node = nodes(activity).first { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
                n.config.getOrNull(SemanticsActions.OnClick) != null
        }
        // Runs the click action directly, with no touch event.
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
