package com.eldetra.app.jipjip.auth

/** Outcome of [JipJipAuthGateway.register]. */
sealed interface JipJipRegisterOutcome {
    /** Backend accepted the registration and signed the user straight in. */
    data object SignedIn : JipJipRegisterOutcome

    /** Account created but email not yet verified. */
    data object VerificationSent : JipJipRegisterOutcome
}
