package com.eldetra.app.data

import com.eldetra.app.data.api.ApiException
import com.eldetra.app.jipjip.auth.EmailAlreadyRegisteredException
import com.eldetra.app.jipjip.auth.EmailNotVerifiedException
import com.eldetra.app.jipjip.auth.InvalidVerificationCodeException
import com.eldetra.app.jipjip.auth.VerificationResendThrottledException
import com.eldetra.app.jipjip.auth.VerificationUnsupportedException

/**
 * Central inspector for [ApiException] shapes produced by the auth
 * endpoints. Each repository calls a different method depending on
 * which call site failed so an `email_not_verified` on login does
 * not surface as `email_taken` on register (and vice-versa).
 *
 * The mapper matches either the structured `code` attached by the
 * server or the HTTP `status`.
 */
@Suppress("MagicNumber")
object AuthErrorMapper {

    private const val HTTP_UNAUTHORIZED = 401
    private const val HTTP_FORBIDDEN = 403
    private const val HTTP_NOT_FOUND = 404
    private const val HTTP_TOO_MANY_REQUESTS = 429
    private const val HTTP_CONFLICT = 409

    fun forLogin(e: ApiException, email: String): Exception =
        when {
            // A bare 403 is treated as unverified even without the code. The email is trimmed
            // before it is carried in the exception.
            e.status == HTTP_FORBIDDEN || e.code == "email_not_verified" ->
                EmailNotVerifiedException(email.trim())

            else -> e
        }

    fun forRegister(e: ApiException): Exception =
        when {
            // A 409 maps to "already registered" even when the server sends no code.
            e.status == HTTP_CONFLICT || e.code == "email_taken" -> EmailAlreadyRegisteredException()
            else -> e
        }

    fun forVerify(e: ApiException): Exception =
        when {
            // 404 is checked first, so a missing endpoint wins over any code. In that case
            // verification counts as unsupported, not failed.
            e.status == HTTP_NOT_FOUND -> VerificationUnsupportedException()
            e.status == HTTP_UNAUTHORIZED || e.code == "invalid_code" -> InvalidVerificationCodeException()
            else -> e
        }

    fun forResend(e: ApiException): Exception =
        when {
            e.status == HTTP_NOT_FOUND -> VerificationUnsupportedException()
            // Only status 429 signals throttling, and no code is matched here.
            e.status == HTTP_TOO_MANY_REQUESTS -> VerificationResendThrottledException()
            else -> e
        }
}
