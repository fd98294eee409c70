package com.eldetra.app.vpn

/** Everything the VPN service needs to bring a tunnel up. */
data class TunnelConfig(
    val host: String,
    val port: Int,
    val token: String,
    val nodeName: String,
    val serverPublicKey: String = "",
    val assignedAddress: String = "",
    val dns: String = "",
    val allowedIps: String = "0.0.0.0/0",
)
