/*
 * Declares the account operations the app calls: login, registration and email verification,
 * password reset, account and entitlement lookup, device listing and revocation, account deletion
 * and logout. Only some members are abstract. The rest have default bodies, so an implementation
 * can leave optional features out.
 */
package com.eldetra.app.jipjip.auth

import com.eldetra.app.jipjip.config.ConnectConfigError

/**
 * Backend interface the JipJip ViewModel talks to.
 */
interface JipJipAuthGateway {
    fun isLoggedIn(): Boolean
    suspend fun login(email: String, password: String)
    suspend fun register(email: String, password: String): JipJipRegisterOutcome
    /**
     * Unless overridden, verifyRegister, resetPassword and revokeDevice throw
     * UnsupportedOperationException. resendCode and requestPasswordReset return without doing
     * anything.
     */
    suspend fun verifyRegister(email: String, code: String) {
        throw UnsupportedOperationException("verifyRegister not implemented")
    }
    suspend fun resendCode(email: String) {}
    suspend fun requestPasswordReset(email: String) {}
    @Throws(
        InvalidVerificationCodeException::class,
        VerificationResendThrottledException::class,
        VerificationUnsupportedException::class,
    )
    suspend fun resetPassword(email: String, code: String, newPassword: String) {
        throw UnsupportedOperationException("resetPassword not implemented")
    }
    suspend fun fetchAccount(): JipJipAccountInfo
    suspend fun fetchEntitlement(): JipJipEntitlementInfo

    /**
     * Device-slot limits. Returns null when unavailable.
     */
    suspend fun fetchDeviceLimits(): Map<String, Int>? = null

    /**
     * Defaults to an empty list, the same result as an account with no devices.
     */
    suspend fun fetchDevices(): List<JipJipDeviceInfo> = emptyList()

    @Throws(DeviceNotFoundException::class, ConnectConfigError.AuthRequired::class)
    suspend fun revokeDevice(deviceId: String) {
        throw UnsupportedOperationException("revokeDevice not implemented")
    }

    @Throws(WrongPasswordException::class)
    suspend fun deleteAccount(password: String)
    fun logout()
}
