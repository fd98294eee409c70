package com.eldetra.app.jipjip.vpn

/**
 * The Android-free description of the desired tun, handed to [TunnelHost.establishTun].
 */
data class TunSpec(
    val sessionName: String,
    val mtu: Int,
    val inet4Address: String,
    val inet4PrefixLength: Int,
    val dnsServers: List<String>,
    val routes: List<TunRoute>,
    val autoRoute: Boolean,
)
