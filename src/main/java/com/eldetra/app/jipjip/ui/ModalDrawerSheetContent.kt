package com.eldetra.app.jipjip.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the drawer sheet. It reads the UI state and gives DrawerContent a handler that closes
 * the drawer.
 */
@Composable
internal fun ModalDrawerSheetContent(
    viewModel: JipJipViewModel,
    openAuth: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    uiState: State<JipJipUiState>,
) {
    // Reading the state value inside this body means uiState updates recompose this body rather
    // than the slot that builds the sheet.
    // closeDrawer suspends, so the click launches it in the captured scope instead of calling it
    // directly.
    DrawerContent(uiState.value, viewModel, openAuth, { scope.launch { drawerState.closeDrawer() } })
}
