/*
 * Exception for an email that is already taken, with the fixed message email_taken.
 */
package com.eldetra.app.jipjip.auth

class EmailAlreadyRegisteredException : Exception("email_taken")
