package com.eldetra.app.jipjip.model

/**
 * Classification of a VPN node by how it is reached.
 */
enum class NodeClass {
    /** Cloudflare VLESS+WS+TLS. */
    CLOUDFLARE_WS,
    /** Direct TLS. */
    DIRECT_TLS,
    /** Backup CDN. */
    BACKUP_CDN,
    /** Reserved for future protocols. */
    FUTURE_PROTOCOL
}
