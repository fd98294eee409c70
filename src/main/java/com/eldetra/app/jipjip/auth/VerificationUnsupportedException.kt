/*
 * Declared by resetPassword, with the fixed message verification_unsupported.
 */
package com.eldetra.app.jipjip.auth

class VerificationUnsupportedException : Exception("verification_unsupported")
