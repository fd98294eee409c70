package com.eldetra.app.jipjip.diagnostics

/**
 * Redaction helpers for diagnostic report fields:
 *
 * - IPs keep only the first two octets (`203.0.x.x`).
 * - free-text messages are capped in length; error texts are also stripped of
 *   UUIDs, path segments and IPs.
 */
object Redaction {
    private val ipv4 = Regex("""\b(\d{1,3})\.(\d{1,3})\.\d{1,3}\.\d{1,3}\b""")
    private val uuid = Regex("""[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}""")
    // Path segments of six or more token characters.
    private val wsPath = Regex("""/[A-Za-z0-9_-]{6,}""")

    /** `203.0.113.7` -> `203.0.x.x`; non-IPv4 -> `redacted`, blank -> null. */
    fun redactIp(ip: String?): String? {
        if (ip == null) return null
        val trimmed = ip.trim()
        val parts = trimmed.split(".")
        if (parts.size != 4 || parts.any { it.toIntOrNull() == null }) {
            return if (trimmed.isNotBlank()) "redacted" else null
        }
        return "${parts[0]}.${parts[1]}.x.x"
    }

    /** Caps the message at 120 characters. */
    fun redactMessage(message: String?): String? =
        message?.take(120)

    /** Strips UUIDs, path segments and IPs from an error string and caps it at 200 characters. */
    fun redactErrorText(message: String?): String? {
        if (message.isNullOrBlank()) return null
        // UUIDs are replaced first so they show as <uuid> and not as /<path>.
        val noUuid = message.replace(uuid, "<uuid>")
        val noPath = noUuid.replace(wsPath, "/<path>")
        val noIp = noPath.replace(ipv4) { m -> "${m.groupValues[1]}.${m.groupValues[2]}.x.x" }
        // The 200-character cap counts the text after replacement.
        return noIp.take(200)
    }
}
