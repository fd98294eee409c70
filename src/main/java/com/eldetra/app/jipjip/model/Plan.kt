package com.eldetra.app.jipjip.model

/**
 * Subscription tier for UI/entitlement gating. `vip` is treated as `premium`.
 */
enum class Plan(val displayName: String) {
    FREE("Free"),
    PREMIUM("Premium"),
    EXPIRED("Expired");

    companion object {
        /** Map backend {tier, active} onto a UI Plan. */
        fun fromTier(tier: String, active: Boolean): Plan = when {
            // Inactive maps to FREE even for a premium tier. EXPIRED is never returned here.
            !active -> FREE
            tier.equals("premium", true) || tier.equals("vip", true) -> PREMIUM
            else -> FREE
        }
    }
}
