package com.eldetra.app.jipjip.vpn

import com.eldetra.app.jipjip.config.RuntimeConnectConfig
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The sing-box configuration the core starts with: a tun inbound and one VLESS outbound to the
 * config's entry. It carries the uuid, the ws path and the REALITY keys, so it is never logged.
 */
object SingBoxConfig {
    fun build(config: RuntimeConnectConfig): String = buildJsonObject {
        // Written into the core's working directory, where SingBoxTunnelCore reads errors back.
        putJsonObject("log") {
            put("level", "warn")
            put("output", "box.log")
        }
        putJsonArray("inbounds") {
            addJsonObject {
                put("type", "tun")
                put("tag", "tun-in")
                putJsonArray("address") { add("172.19.0.1/30") }
                put("mtu", 1500)
                put("auto_route", true)
            }
        }
        putJsonArray("outbounds") {
            addJsonObject {
                put("type", "vless")
                put("tag", "proxy")
                put("server", config.entryDomain)
                put("server_port", config.port)
                put("uuid", config.uuid)
                val reality = config.activeReality
                if (reality == null) {
                    // The Cloudflare transports: WebSocket over TLS.
                    putJsonObject("tls") {
                        put("enabled", true)
                        put("server_name", config.tlsServerName)
                    }
                    putJsonObject("transport") {
                        put("type", "ws")
                        put("path", config.wsPath)
                        putJsonObject("headers") { put("Host", config.wsHost) }
                    }
                } else {
                    if (reality.flow.isNotBlank()) put("flow", reality.flow)
                    putJsonObject("tls") {
                        put("enabled", true)
                        put("server_name", reality.serverName)
                        putJsonObject("utls") {
                            put("enabled", true)
                            put("fingerprint", reality.fingerprint)
                        }
                        putJsonObject("reality") {
                            put("enabled", true)
                            put("public_key", reality.publicKey)
                            put("short_id", reality.shortId)
                        }
                    }
                }
            }
        }
        // Outbound sockets are protected through the platform so they stay off the tun.
        putJsonObject("route") {
            put("auto_detect_interface", true)
            put("final", "proxy")
        }
    }.toString()
}
