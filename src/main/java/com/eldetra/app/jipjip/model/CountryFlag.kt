package com.eldetra.app.jipjip.model

/**
 * Maps a region/country name to its ISO 3166-1 alpha-2 code, and on to the
 * unicode regional-indicator flag emoji.
 *
 * Returns null for an unknown region so the caller can simply omit the flag.
 */
object CountryFlag {

    // Keys are matched lowercased, first as given and then with spaces
    // stripped, so "Hong Kong" and "HongKong" resolve the same.
    private val CODES: Map<String, String> = mapOf(
        "tokyo" to "JP", "osaka" to "JP", "japan" to "JP",
        "singapore" to "SG",
        "hongkong" to "HK", "hong kong" to "HK",
        "seoul" to "KR", "korea" to "KR", "southkorea" to "KR",
        "taipei" to "TW", "taiwan" to "TW",
        "bangkok" to "TH", "thailand" to "TH",
        "kualalumpur" to "MY", "malaysia" to "MY",
        "jakarta" to "ID", "indonesia" to "ID",
        "mumbai" to "IN", "india" to "IN",
        "yangon" to "MM", "mandalay" to "MM", "myanmar" to "MM",
        "losangeles" to "US", "sanjose" to "US", "newyork" to "US",
        "usa" to "US", "unitedstates" to "US",
        "london" to "GB", "unitedkingdom" to "GB",
        "frankfurt" to "DE", "germany" to "DE",
        "amsterdam" to "NL", "netherlands" to "NL",
        "paris" to "FR", "france" to "FR",
        "sydney" to "AU", "australia" to "AU",
    )

    /** ISO alpha-2 country code for a region name, or null if unknown. */
    fun codeFor(region: String?): String? {
        // A null, empty or whitespace-only region returns null before any lookup.
        val key = region?.trim()?.lowercase()?.ifEmpty { null } ?: return null
        // Only spaces are stripped on the second try, e.g. "Kuala Lumpur" → "kualalumpur" → MY.
        // Hyphens or other punctuation stay and miss.
        return CODES[key] ?: CODES[key.replace(" ", "")]
    }

    /** Regional-indicator flag emoji for an ISO alpha-2 code, or null if invalid. */
    fun emojiForCode(code: String?): String? {
        val c = code?.trim()?.uppercase() ?: return null
        // Only two ASCII letters pass after uppercasing, so "usa" or "U1" return null.
        if (c.length != 2 || c.any { it !in 'A'..'Z' }) return null
        // 0x1F1E6 is regional indicator A, offset by the letter's index; "JP" gives 0x1F1EF and
        // 0x1F1F5.
        val first = 0x1F1E6 + (c[0] - 'A')
        val second = 0x1F1E6 + (c[1] - 'A')
        // Both code points lie above 0xFFFF, so each becomes a surrogate pair and the result is
        // four UTF-16 chars.
        return String(Character.toChars(first)) + String(Character.toChars(second))
    }

    /** Convenience: flag emoji straight from a region name, or null. */
    fun emojiFor(region: String?): String? = emojiForCode(codeFor(region))
}
