/*
 * Account email and status string, the result of JipJipAuthGateway.fetchAccount.
 */
package com.eldetra.app.jipjip.auth

data class JipJipAccountInfo(
    val email: String,
    val status: String,
)
