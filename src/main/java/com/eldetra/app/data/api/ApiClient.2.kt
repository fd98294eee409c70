package com.eldetra.app.data.api

/**
 * File-private, so only code in this file can read this tag.
 */
private const val SESSION_TAG = "JipJipSession"
