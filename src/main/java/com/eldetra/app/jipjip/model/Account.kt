/*
 * Models the user's account for display, with GUEST as the not-signed-in value.
 */
package com.eldetra.app.jipjip.model

data class Account(
    val displayName: String,
    val emailOrId: String,
    val plan: Plan,
    val status: String = ""
) {
    val isLoaded: Boolean get() = this != GUEST

    /**
     * A blank status shows as "Active"; otherwise the first character is uppercased, so "paused"
     * becomes "Paused".
     */
    val statusLabel: String
        get() = status.ifBlank { "Active" }.let { s ->
            if (s.isEmpty()) s else s[0].uppercaseChar() + s.substring(1)
        }

    companion object {
        val GUEST = Account("Guest", "not signed in", Plan.FREE)
    }
}
