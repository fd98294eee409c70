package com.eldetra.app.jipjip.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the drawer sheet. It reads the UI state and gives DrawerContent a handler that closes
 * the drawer.
 */
internal class ModalDrawerSheetContent(
    private val viewModel: JipJipViewModel,
    private val openAuth: () -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val uiState: State<JipJipUiState>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        drawerSheet: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // The sheet scope is never read here, so only the bits under 17 decide skipping. A value
        // of 16 while the composer is skipping means nothing needs redrawing.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1145019355, changed, -1, "com.eldetra.app.jipjip.ui.JipJipRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (JipJipRoot.kt:162)")
            }
            // Reading the state value inside this body means uiState updates recompose this body
            // rather than the slot that builds the sheet.
            val state = uiState.value
            val model = viewModel
            val onOpenAuth = openAuth
            composer.startReplaceGroup(1055514001)
            // The close handler captures the coroutine scope and the drawer state, so a change to
            // either one rebuilds it.
            val closeInvalid = composer.changedInstance(scope) or composer.changed(drawerState)
            val closeScope = scope
            val closeDrawerState = drawerState
            var rememberedClose: Any? = composer.rememberedValue()
            if (closeInvalid || rememberedClose == Composer.Empty) {
                // closeDrawer suspends, so the click launches it in the captured scope instead of
                // calling it directly.
                val onClose: () -> Unit = { closeScope.launch { closeDrawerState.closeDrawer() } }
                rememberedClose = onClose
                composer.updateRememberedValue(rememberedClose)
            }
            val onCloseDrawer = rememberedClose as Function0<Unit>
            composer.endReplaceGroup()
            DrawerContent(
                state,
                model,
                onOpenAuth,
                onCloseDrawer,
                composer,
                JipJipUiState.`$stable` or 0x180 or (JipJipViewModel.`$stable` shl 3),
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
