/*
 * Holds an email and a status, both as non-null strings.
 */
package com.eldetra.app.jipjip.net

data class BackendMe(
    val email: String,
    val status: String,
)
