package com.eldetra.app.jipjip.auth

/**
 * Declared by resetPassword; its message is the fixed code resend_throttled.
 */
class VerificationResendThrottledException : Exception("resend_throttled")
