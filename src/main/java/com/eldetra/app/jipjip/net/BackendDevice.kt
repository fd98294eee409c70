/*
 * Holds one device record, where isCurrent defaults to false unless the caller sets it.
 */
package com.eldetra.app.jipjip.net

data class BackendDevice(
    val id: String,
    val platform: String,
    val name: String,
    val appVersion: String,
    val lastSeenEpochSeconds: Long?,
    val lastSeenIso: String,
    val revoked: Boolean,
    val isCurrent: Boolean = false,
)
