package com.eldetra.app.data.api

/**
 * 가입 결과.
 *  - [VerificationSent]: 인증 메일이 발송되어 인증을 기다리는 상태.
 *  - [SignedIn]: 인증 응답을 받아 바로 로그인된 상태.
 */
sealed interface RegisterOutcome {
    val email: String

    data class VerificationSent(override val email: String) : RegisterOutcome
    data class SignedIn(val auth: AuthResponse) : RegisterOutcome {
        /**
         * Computed from the signed-in user, so every outcome exposes an email.
         */
        override val email: String get() = auth.user.email
    }
}
