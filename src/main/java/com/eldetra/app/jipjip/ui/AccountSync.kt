package com.eldetra.app.jipjip.ui

/** Cloud account sync state. */
enum class AccountSync { RESTORING, SIGNED_OUT, SYNCING, SYNCED, FAILED }
