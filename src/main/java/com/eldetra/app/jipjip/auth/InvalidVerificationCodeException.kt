/*
 * Declared by resetPassword for a rejected code, with the fixed message invalid_code.
 */
package com.eldetra.app.jipjip.auth

class InvalidVerificationCodeException : Exception("invalid_code")
