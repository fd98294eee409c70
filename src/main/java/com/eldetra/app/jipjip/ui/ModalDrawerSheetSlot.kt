/*
 * Builds a full-width drawer sheet with square corners on the app's top background colour and
 * places the drawer content inside it, forwarding every argument unchanged.
 */
package com.eldetra.app.jipjip.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ModalDrawerSheetSlot(
    viewModel: JipJipViewModel,
    openAuth: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    uiState: State<JipJipUiState>,
) {
    // The content keeps one stable slot in the sheet; it reads the state itself.
    ModalDrawerSheet(
        modifier = Modifier.fillMaxWidth(),
        drawerShape = RectangleShape,
        drawerContainerColor = JipJipColors.bgTop,
    ) {
        // Arguments go in the same order as the content's parameters, and uiState passes as the
        // holder, not its value.
        ModalDrawerSheetContent(viewModel, openAuth, scope, drawerState, uiState)
    }
}
