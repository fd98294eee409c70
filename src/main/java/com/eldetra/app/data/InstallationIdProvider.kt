package com.eldetra.app.data

/** The stable identifier of this app install. */
interface InstallationIdProvider {
    fun get(): String
}
