/*
 * Answers the libbox core's platform callbacks on Android by passing the work to a TunnelHost.
 * openTun turns the core's TunOptions into a TunSpec (the first IPv4 prefix, one DNS server and
 * the IPv4 routes) and hands it to the host, which returns the TUN file descriptor. Sockets are
 * protected through the same host. A ConnectivityManager callback is kept in networkCallback
 * between startDefaultInterfaceMonitor and closeDefaultInterfaceMonitor. It reports the interface
 * name, index and metered state of matching networks to the core's listener. getInterfaces copies
 * the java.net interfaces into libbox records, and the remaining hooks return fixed answers.
 */
package com.eldetra.app.jipjip.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import java.net.NetworkInterface
import java.util.Collections

import libbox.ConnectionOwner
import libbox.InterfaceUpdateListener
import libbox.LocalDNSTransport
import libbox.NetworkInterfaceIterator
import libbox.Notification
import libbox.PlatformInterface
import libbox.RoutePrefixIterator
import libbox.StringIterator
import libbox.TunOptions
import libbox.WIFIState

/**
 * libbox PlatformInterface 的 Android 实现。
 */
class SingBoxPlatformInterface(
    private val host: TunnelHost
) : PlatformInterface {

    private companion object {
        const val TAG = "SingBoxPlatform"
    }

    /**
     * Resolved from the host on every access rather than cached, so it follows whatever context
     * the host returns at that moment.
     */
    private val context: Context get() = host.systemContext()

    /**
     * Null when the service is missing or is not a ConnectivityManager; the callers below then
     * quietly skip their work.
     */
    private val connectivity: ConnectivityManager?
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    override fun openTun(options: TunOptions): Int {
        val mtu = if (options.mtu > 0) options.mtu else 1500
        val inet4 = firstPrefix(options.inet4Address)
        val address = inet4?.first ?: "172.19.0.1"
        val prefix = inet4?.second ?: 30
        // Reading the DNS option is wrapped in a try, so an exception and a blank value both end
        // at the same fallback.
        val dns = try {
            options.dnsServerAddress?.value.orEmpty()
        } catch (_: Exception) {
            ""
        }.ifBlank { "1.1.1.1" }

        val spec = TunSpec(
            sessionName = "JipJip VPN",
            mtu = mtu,
            inet4Address = address,
            inet4PrefixLength = prefix,
            dnsServers = listOf(dns),
            routes = collectRoutes(options),
            autoRoute = options.autoRoute
        )
        val fd = host.establishTun(spec)
        if (fd < 0) error("failed to establish TUN interface")
        return fd
    }

    /**
     * Uses only the first prefix, and any further IPv4 addresses in the iterator are ignored; a
     * null or empty iterator gives null.
     */
    private fun firstPrefix(iter: RoutePrefixIterator?): Pair<String, Int>? {
        if (iter == null) return null
        return if (iter.hasNext()) {
            val p = iter.next()
            p.address() to p.prefix()
        } else null
    }

    /**
     * Collects IPv4 routes only. If iteration throws partway, the routes read so far are still
     * returned, so the list can be partial or empty.
     */
    private fun collectRoutes(options: TunOptions): List<TunRoute> {
        val list = mutableListOf<TunRoute>()
        try {
            val iter = options.inet4RouteAddress
            while (iter != null && iter.hasNext()) {
                val r = iter.next()
                list.add(TunRoute(r.address(), r.prefix()))
            }
        } catch (_: Exception) {
            // 路由收集失败不致命：返回已收集的部分
        }
        return list
    }

    /**
     * A false from host.protectSocket is raised to the core as an exception naming the descriptor.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (!host.protectSocket(fd)) error("protect($fd) failed")
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): ConnectionOwner {
        // Throws on every call, so each owner lookup by the core ends in an exception.
        throw UnsupportedOperationException("findConnectionOwner not supported")
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val cm = connectivity ?: return
        // Only networks that have internet and are not VPNs match, so the tunnel's own network is
        // never reported as the default interface.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = updateFrom(listener, network)
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) =
                updateFrom(listener, network)
        }
        // Stored before registration so closeDefaultInterfaceMonitor can find it; a failed
        // registration is only logged, and no updates then arrive.
        networkCallback = cb
        try {
            cm.registerNetworkCallback(request, cb)
        } catch (e: Exception) {
            Log.w(TAG, "registerNetworkCallback failed: ${e.message}")
        }
    }

    /**
     * A null at any step (no link properties, no interface name, no java.net interface of that
     * name) drops the update silently. The last argument passed to the listener is always false.
     */
    private fun updateFrom(listener: InterfaceUpdateListener, network: Network) {
        try {
            val cm = connectivity ?: return
            val lp = cm.getLinkProperties(network) ?: return
            val name = lp.interfaceName ?: return
            val index = NetworkInterface.getByName(name)?.index ?: return
            val caps = cm.getNetworkCapabilities(network)
            // True only when the capabilities are known and lack NOT_METERED; null capabilities
            // give false, so an unknown network counts as not expensive.
            val expensive = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
            listener.updateDefaultInterface(name, index, expensive, false)
        } catch (e: Exception) {
            Log.w(TAG, "updateFrom failed: ${e.message}")
        }
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The listener argument is not used. The one stored callback is unregistered and cleared, so a
     * second call finds null and does nothing.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val cm = connectivity
        val cb = networkCallback
        if (cm != null && cb != null) {
            try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) { /* best-effort cleanup */ }
        }
        networkCallback = null
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        val list = mutableListOf<libbox.NetworkInterface>()
        try {
            // An exception anywhere in the enumeration ends the loop, and the interfaces built so
            // far are still returned.
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                val box = libbox.NetworkInterface()
                box.name = ni.name
                box.index = ni.index
                // An MTU that cannot be read is reported as 0.
                box.mtu = try { ni.mtu } catch (_: Exception) { 0 }
                val addrs = mutableListOf<String>()
                for (ia in ni.interfaceAddresses) {
                    // Strips the IPv6 scope suffix, so fe80::1%wlan0 with prefix 64 becomes
                    // fe80::1/64. Addresses without a hostAddress are skipped.
                    val a = ia.address?.hostAddress?.substringBefore("%") ?: continue
                    addrs.add("$a/${ia.networkPrefixLength}")
                }
                box.addresses = StringList(addrs)
                // Bits set: 0 when up, 2 for loopback, 3 for point-to-point and 4 for multicast.
                // If a query throws, the bits already set are kept.
                var flags = 0
                try {
                    if (ni.isUp) flags = flags or (1 shl 0)
                    if (ni.isLoopback) flags = flags or (1 shl 2)
                    if (ni.isPointToPoint) flags = flags or (1 shl 3)
                    if (ni.supportsMulticast()) flags = flags or (1 shl 4)
                } catch (_: Exception) {
                }
                box.flags = flags
                list.add(box)
            }
        } catch (e: Exception) {
            Log.w(TAG, "getInterfaces failed: ${e.message}")
        }
        return NetworkInterfaceList(list)
    }

    /**
     * Fixed answers follow: no local DNS transport, no Wi-Fi state, dropped notifications, an
     * empty certificate list, and true for platform auto-detect interface control.
     */
    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun clearDNSCache() {}

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    override fun sendNotification(notification: Notification) {}

    override fun systemCertificates(): StringIterator = StringList(emptyList())

    override fun underNetworkExtension(): Boolean = false

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun useProcFS(): Boolean = false
}
