/*
 * One device on the account as listed by fetchDevices. isCurrent defaults to false when not given.
 */
package com.eldetra.app.jipjip.auth

data class JipJipDeviceInfo(
    val id: String,
    val platform: String,
    val name: String,
    val appVersion: String,
    val lastSeenEpochSeconds: Long?,
    val lastSeenLabel: String,
    val revoked: Boolean,
    val isCurrent: Boolean = false,
)
