package com.eldetra.app.jipjip.auth

/**
 * The server throttles sending a code (a resend or a password reset); the message is the fixed code
 * resend_throttled.
 */
class VerificationResendThrottledException : Exception("resend_throttled")
