package com.eldetra.app.jipjip.config

/**
 * Optional VLESS REALITY parameters.
 *
 * Sensitive values (publicKey (Reality pbk), shortId) are REDACTED from
 * [redactedSummary].
 */
data class RealityParams(
    val serverName: String,
    /** REALITY public key (`pbk`). Sensitive: redacted from the log summary. */
    val publicKey: String,
    /** May be empty. Sensitive: redacted from the log summary. */
    val shortId: String,
    val fingerprint: String,
    val flow: String,
) {
    /**
     * Values starting with '<' fail even when non-blank, e.g. publicKey "<pk>".
     */
    val isUsable: Boolean
        get() = serverName.isNotBlank() &&
            publicKey.isNotBlank() &&
            !serverName.startsWith("<") &&
            !publicKey.startsWith("<")

    /** Non-secret summary safe for logs. Reality public key and short id are dropped. */
    fun redactedSummary(): String =
        "RealityParams(serverName=$serverName, fingerprint=$fingerprint, " +
            "flow=${flow.ifBlank { "none" }}, publicKey=<redacted>, shortId=<redacted>)"

    companion object {
        /** Accepted uTLS fingerprints. Unknown values fall back to [DEFAULT_FINGERPRINT]. */
        val SUPPORTED_FINGERPRINTS = setOf(
            "chrome", "firefox", "edge", "safari", "360", "qq", "ios", "android", "random", "randomized",
        )

        /**
         * Used for null, blank or unrecognised fingerprints.
         */
        const val DEFAULT_FINGERPRINT = "chrome"

        fun normalizeFingerprint(raw: String?): String {
            // Trimmed and lowercased, so " Chrome " becomes "chrome", while "opera" becomes
            // "chrome".
            val value = raw?.trim()?.lowercase().orEmpty()
            return if (value in SUPPORTED_FINGERPRINTS) value else DEFAULT_FINGERPRINT
        }

        /** Returns null when REALITY parameters are missing/unusable. */
        fun of(
            serverName: String?,
            publicKey: String?,
            shortId: String? = null,
            fingerprint: String? = null,
            flow: String? = null,
        ): RealityParams? {
            val sn = serverName?.trim().orEmpty()
            val pk = publicKey?.trim().orEmpty()
            // A missing or blank server name or public key returns null before any object is
            // built.
            if (sn.isBlank() || pk.isBlank()) return null
            val params = RealityParams(
                serverName = sn,
                publicKey = pk,
                shortId = shortId?.trim().orEmpty(),
                fingerprint = normalizeFingerprint(fingerprint),
                flow = flow?.trim().orEmpty(),
            )
            // This catches the '<' prefix case that passed the blank check above.
            return if (params.isUsable) params else null
        }
    }
}
