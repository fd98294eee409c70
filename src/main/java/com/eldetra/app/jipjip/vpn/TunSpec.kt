package com.eldetra.app.jipjip.vpn

/**
 * The Android-free description of the desired tun, handed to [TunnelHost.establishTun].
 */
data class TunSpec(
    val sessionName: String,
    val mtu: Int,
    val ipv4Address: String,
    val ipv4Prefix: Int,
    val dnsServers: List<String>,
    val routes: List<TunRoute>,
    val autoRouteDefault: Boolean,
)
