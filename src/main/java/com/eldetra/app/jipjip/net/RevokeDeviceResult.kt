package com.eldetra.app.jipjip.net

/** Результат отзыва устройства. */
enum class RevokeDeviceResult {
    /**
     * Exhaustive when expressions must handle all four outcomes.
     */
    Revoked, NotFound, SessionExpired, Failed,
}
