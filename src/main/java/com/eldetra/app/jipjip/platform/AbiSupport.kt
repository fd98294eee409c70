package com.eldetra.app.jipjip.platform

import android.os.Build

/**
 * Pure ABI predicate. Reads Build.SUPPORTED_ABIS only at the call site so it is
 * unit-testable for supported and unsupported primary ABIs.
 */
object AbiSupport {
    val SUPPORTED_ABIS = setOf("arm64-v8a", "armeabi-v7a", "x86_64")

    /**
     * Only the primary (first) ABI counts; an empty list gives null, which is never in the set, so
     * false.
     */
    fun isDeviceSupported(supportedAbis: List<String> = Build.SUPPORTED_ABIS.toList()): Boolean =
        supportedAbis.firstOrNull() in SUPPORTED_ABIS

    fun getDeviceAbis(): String =
        Build.SUPPORTED_ABIS?.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "unknown"
}
