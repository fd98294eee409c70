/*
 * Declared by deleteAccount for a refused password, with the fixed message wrong_password.
 */
package com.eldetra.app.jipjip.auth

class WrongPasswordException : Exception("wrong_password")
