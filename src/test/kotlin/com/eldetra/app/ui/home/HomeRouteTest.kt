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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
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
        click(activity, "Connect")
        waitUntil { "Connected · Frankfurt" in texts(activity) }
        assertEquals(1, stub.log.count { it.startsWith("connect token for bo@example.com on fra-1") })
        // The WireGuard backend took the tunnel config and asks Android for its VpnService.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil { app.peekNextStartedService()?.component?.className == "com.wireguard.android.backend.GoBackend\$VpnService" }

        click(activity, "Disconnect")
        waitUntil { "Disconnected" in texts(activity) }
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
