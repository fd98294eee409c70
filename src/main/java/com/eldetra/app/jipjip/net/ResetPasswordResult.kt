package com.eldetra.app.jipjip.net

/** Результат финального шага сброса пароля. */
enum class ResetPasswordResult {
    /**
     * Exhaustive when expressions must handle all six outcomes.
     */
    Reset, InvalidCode, Throttled, PasswordRejected, Unsupported, Failed,
}
