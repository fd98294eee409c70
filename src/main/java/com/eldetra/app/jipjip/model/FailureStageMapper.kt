package com.eldetra.app.jipjip.model

/**
 * Heuristically maps a free-form connection failure message (a logcat line, an
 * exception message, or a core-log line) to a [FailureStage]. This lets the
 * diagnostics layer place "no such host" in DNS, "connection refused" in TCP, a
 * handshake problem in TLS, etc., instead of dumping one generic message.
 *
 * Pure, no Android deps. Match order is most specific first: DNS before the
 * generic TCP "connect …" needle, otherwise a DNS failure
 * ("dial tcp: lookup …") would be mislabelled as a TCP block.
 */
object FailureStageMapper {

    fun fromText(text: String?): FailureStage {
        // Lowercasing first makes every needle below case-insensitive. A null message gives
        // UNKNOWN.
        val t = text?.lowercase()?.trim() ?: return FailureStage.UNKNOWN
        if (t.isEmpty()) return FailureStage.UNKNOWN
        // Branches are checked in order and the first hit wins. "dial tcp: lookup x: no such host"
        // gives DNS; a "bad handshake" is left to the WebSocket branch.
        return when {
            // DNS first.
            t.contains("no such host") || t.contains("server misbehaving") ||
                t.contains("dns") || t.contains("name resolution") -> FailureStage.DNS
            // TLS / certificate.
            (t.contains("handshake") && !t.contains("bad handshake")) || t.contains("certificate") ||
                t.contains("tls") || t.contains("x509") -> FailureStage.TLS
            // WebSocket / VLESS upgrade.
            t.contains("websocket") || t.contains("bad handshake") ||
                t.contains("unexpected status") || t.contains("bad status") ||
                t.contains("101") -> FailureStage.WEBSOCKET
            // TCP-level.
            t.contains("connection refused") || t.contains("no route") ||
                t.contains("network is unreachable") ||
                t.contains("connect: ") || t.contains("dial tcp") -> FailureStage.TCP_443
            // Generic timeout.
            t.contains("timeout") || t.contains("timed out") -> FailureStage.TCP_443
            else -> FailureStage.UNKNOWN
        }
    }
}
