/*
 * Closes the drawer; it suspends, so callers launch it in a coroutine.
 */
package com.eldetra.app.jipjip.ui

import androidx.compose.material3.DrawerState

internal suspend fun DrawerState.closeDrawer() {
    close()
}
