package com.eldetra.app.jipjip.config

import com.eldetra.app.jipjip.model.FailureStage

/**
 * Actionable failures when turning a selected node into runnable VPN material.
 */
sealed class ConnectConfigError(
    val stage: FailureStage,
    message: String,
) : Exception(message) {
    /** The user must sign in again. */
    object AuthRequired : ConnectConfigError(FailureStage.AUTH_REQUIRED, "Sign in required")

    /**
     * This account was signed in on another device. Distinct from
     * [AuthRequired] so the UI can tell the user why.
     */
    object DeviceReplaced : ConnectConfigError(
        FailureStage.AUTH_REQUIRED,
        "This account has been signed in on another device. Please sign in again.",
    )

    /**
     * Each object is a single shared exception instance, so every throw of it carries the stack
     * trace from its first creation.
     */
    object BackendUnavailable : ConnectConfigError(
        FailureStage.BACKEND_UNAVAILABLE,
        "Backend is unavailable",
    )

    /**
     * Callers should match on the error type, since DeviceReplaced shares AUTH_REQUIRED and
     * DeviceLimitReached shares ENTITLEMENT_DENIED.
     */
    object ConnectTokenFailed : ConnectConfigError(
        FailureStage.CONNECT_TOKEN_FAILED,
        "Could not get connect config",
    )

    /**
     * DeviceLimitReached reports this same stage, so checking only the stage cannot tell the two
     * apart.
     */
    object EntitlementDenied : ConnectConfigError(
        FailureStage.ENTITLEMENT_DENIED,
        "Node not allowed for your plan",
    )

    object NodeUnavailable : ConnectConfigError(
        FailureStage.NODE_UNAVAILABLE,
        "Node is unavailable",
    )

    /** The connect config had expired by the time it was to be used. */
    object ConfigExpired : ConnectConfigError(
        FailureStage.CONFIG_EXPIRED,
        "Connect config expired",
    )

    /**
     * The cycle quota is exhausted. [usedBytes] is the total used in the
     * current cycle, [limitBytes] the cycle allowance (`null` when unknown),
     * and [resetAtEpoch] the next cycle boundary.
     */
    class QuotaExhausted(
        val usedBytes: Long,
        val limitBytes: Long?,
        val resetAtEpoch: Long,
    ) : ConnectConfigError(FailureStage.QUOTA_EXHAUSTED, "This cycle's data is used up")

    /**
     * The account has more devices registered than its plan allows.
     * Distinguished from [EntitlementDenied] so the user can be sent to
     * device management.
     */
    object DeviceLimitReached : ConnectConfigError(
        FailureStage.ENTITLEMENT_DENIED,
        "This account has more devices registered than your plan allows. " +
            "Open the menu → Devices to remove the ones you no longer use.",
    )
}
