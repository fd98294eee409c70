package com.eldetra.app.jipjip.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a full-width drawer sheet with square corners and passes the same five values on to its
 * content.
 */
internal class ModalDrawerSheetSlot(
    private val viewModel: JipJipViewModel,
    private val openAuth: () -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val uiState: State<JipJipUiState>
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // The body is skipped only when the masked flags equal 2 and the composer is skipping.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-615852671, changed, -1, "com.eldetra.app.jipjip.ui.JipJipRoot.<anonymous>.<anonymous>.<anonymous> (JipJipRoot.kt:157)")
            }
            val bgTop = JipJipColors.bgTop
            val shape = RectangleShape
            // A new ModalDrawerSheetContent is made on every run. The lambda remembered under key
            // -1145019355, which is also the key its body traces with, takes it in, so the sheet
            // keeps one stable content slot.
            ModalDrawerSheet(
                Modifier.fillMaxWidth(),
                shape,
                bgTop,
                Color(0UL),
                Dp(0f),
                null,
                rememberComposableLambda(-1145019355, true, ModalDrawerSheetContent(viewModel, openAuth, scope, drawerState, uiState), composer, 54),
                composer,
                1572918,
                56
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
