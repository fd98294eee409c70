/*
 * Maps a tunnel config and the device's base64 private key into a WireGuard Config with one
 * interface and one peer. Blank address and allowed-IP fields fall back to the constants below,
 * and DNS servers are set only when the config gives a non-blank value.
 */
package com.eldetra.app.vpn

import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer

/**
 * Pure mapping of a [TunnelConfig] + device private key into a WireGuard [Config].
 */
object WireGuardConfigFactory {

    /**
     * Used only when assignedAddress is blank.
     */
    private const val DEFAULT_ADDRESS = "10.8.0.2/32"
    private const val DEFAULT_ALLOWED_IPS = "0.0.0.0/0"

    /**
     * Each parse call rejects a malformed key, address, endpoint or allowed-IP string by throwing
     * BadConfigException to the caller.
     */
    @Throws(BadConfigException::class)
    fun build(cfg: TunnelConfig, devicePrivateKeyBase64: String): Config {
        val iface = Interface.Builder()
            .parsePrivateKey(devicePrivateKeyBase64)
            .parseAddresses(cfg.assignedAddress.takeIf { it.isNotBlank() } ?: DEFAULT_ADDRESS)
            .apply { if (cfg.dns.isNotBlank()) parseDnsServers(cfg.dns) }
            .build()

        val peer = Peer.Builder()
            .parsePublicKey(cfg.serverPublicKey)
            .parseEndpoint("${cfg.host}:${cfg.port}")
            .parseAllowedIPs(cfg.allowedIps.takeIf { it.isNotBlank() } ?: DEFAULT_ALLOWED_IPS)
            .build()

        return Config.Builder()
            .setInterface(iface)
            .addPeer(peer)
            .build()
    }
}
