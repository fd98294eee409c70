package com.eldetra.app.ui.home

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
import com.eldetra.app.di.AppViewModelFactory
import com.eldetra.app.verifiedAccount
import com.eldetra.app.waitUntil
import com.wireguard.android.backend.GoBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
    private val stub = BackendStub().start()

    @After fun stop() = stub.close()

    @Test
    fun `load, connect through the WireGuard launcher, disconnect`() {
        val c = appContainer(stub.url)
        verifiedAccount(c, stub, "bo@example.com")
        ShadowVpnService.setPrepareResult(null)
        val vm = AppViewModelFactory(c).create(HomeViewModel::class.java)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { HomeRoute(vm) }

        waitUntil { texts(activity).containsAll(listOf("Free", "Frankfurt", "Free Node", "DE")) }
        assertEquals(listOf("fra-1", "ams-1", "nyc-1"), vm.state.value.nodes.map { it.id })
        val system = SystemHost(activity)
        click(activity, "Connect")
        waitUntil { "Connected · Frankfurt" in texts(activity) }
        assertEquals(1, stub.log.count { it.startsWith("connect token for bo@example.com on fra-1") })
        // The WireGuard backend starts its VpnService and turns the tunnel on in wg-go. The launcher's
        // close is not ordered against its open, so the open must have ended before Disconnect.
        waitUntil { system.step(); wgTunnels().size == 1 && ShadowLog.getLogsForTag("RN007wg").any { it.msg.endsWith("open=true") } }

        click(activity, "Disconnect")
        waitUntil { system.step(); "Disconnected" in texts(activity) && wgTunnels().isEmpty() }
    }

    /** The settings of each tunnel that wg-go holds. */
    private fun wgTunnels() = (0 until 16).mapNotNull {
        ReflectionHelpers.callStaticMethod<String?>(GoBackend::class.java, "wgGetConfig", ClassParameter.from(Int::class.java, it))
    }

    private fun nodes(activity: ComponentActivity): List<SemanticsNode> {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun texts(activity: ComponentActivity) =
        nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun click(activity: ComponentActivity, label: String) {
        val node = nodes(activity).first { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
                n.config.getOrNull(SemanticsActions.OnClick) != null
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
