package com.eldetra.app.jipjip.model

/**
 * Transport kinds the connection core understands. `wireName` is the
 * transport name used on the wire.
 */
enum class Transport(val displayName: String, val wireName: String) {
    /**
     * wireName is what is sent on the wire. Renaming a constant leaves it unchanged.
     */
    CLOUDFLARE_WS("Cloudflare WebSocket", "cloudflare_ws"),
    CLOUDFLARE_GRPC("Cloudflare gRPC", "cloudflare_grpc"),
    DIRECT_REALITY("Direct (Reality)", "reality"),
    DIRECT_WIREGUARD("Direct (WireGuard)", "wireguard"),
    FALLBACK("Fallback", "fallback");
}
