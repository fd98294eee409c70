// The pieces of the VPN host that Robolectric lacks: a TUN descriptor, its DNS setting, a socket's
// descriptor, a descriptor handed over, and a socket's protection. The start (AppHost) and the VPN
// tests install them. Not part of the app.
package stubs.host

import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** The OS's parts that Robolectric lacks: a TUN descriptor, a socket's descriptor and its protection. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @field:RealObject
    private lateinit var builder: VpnService.Builder

    /** The framework parses the text with a libcore-only call; the JDK parses a numeric address the same way. */
    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        val routes = ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes").map { it.destination }
        requested = "${config.session} mtu=${config.mtu} ${ReflectionHelpers.getField<Any>(builder, "mAddresses")} $routes ${config.dnsServers}"
        if (!consent) return null
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE).also { tun = it }
    }

    companion object {
        /** Without the user's VPN consent the system establishes no TUN. */
        var consent = true
        var requested = ""
        var tun: ParcelFileDescriptor? = null
    }
}

@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    @Implementation
    fun protect(fd: Int): Boolean = true.also { protectedFds += fd }

    companion object {
        val protectedFds = mutableListOf<Int>()
    }
}

@Implements(ParcelFileDescriptor::class)
class ShadowSocketDescriptor : ShadowParcelFileDescriptor() {
    companion object {
        @JvmStatic
        @Implementation
        fun fromDatagramSocket(socket: DatagramSocket): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("socket", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    /** Hands the descriptor over: its new owner closes it, and closing this object no longer does. */
    @Implementation
    fun detachFd(): Int = getFd().also {
        ReflectionHelpers.callInstanceMethod<Unit>(fileDescriptor, "unregisterCleanup")
        ReflectionHelpers.setField(fileDescriptor, "fd", -1)
    }
}
