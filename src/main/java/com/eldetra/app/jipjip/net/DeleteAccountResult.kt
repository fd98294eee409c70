package com.eldetra.app.jipjip.net

/** Результат удаления аккаунта. */
enum class DeleteAccountResult {
    /**
     * Adding a constant breaks exhaustive when expressions over this enum.
     */
    Deleted, WrongPassword, Failed,
}
