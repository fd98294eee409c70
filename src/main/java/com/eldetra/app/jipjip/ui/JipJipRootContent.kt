/*
 * Draws the app's root screen: a vertical gradient backdrop, a blurred glow near the bottom, and a
 * bottom sheet scaffold with GlassServerSheet as its sheet and HomeMain as its body. The class
 * holds the view model, UI state, permission request, coroutine scope, drawer state and auth
 * callback, and Content passes them down to those two composables. Two effects keep the UI state's
 * screen and the sheet's position in step.
 */
package com.eldetra.app.jipjip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JipJipRootContent(
    private val viewModel: JipJipViewModel,
    private val uiState: State<JipJipUiState>,
    private val requestPermission: ((Boolean) -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val openAuth: () -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        // With skipHiddenState the sheet can never be hidden, so it rests only at its 156dp peek
        // or fully expanded.
        val sheetState = rememberStandardBottomSheetState(initialValue = SheetValue.PartiallyExpanded, skipHiddenState = true)
        val scaffoldState = rememberBottomSheetScaffoldState(sheetState)
        // The drawer's Servers row opens the sheet, as a swipe up does. Once the sheet settles back
        // at its peek the screen is Home again, so the next choice of Servers opens it once more.
        val screen = uiState.value.screen
        LaunchedEffect(screen) { if (screen == JipJipScreen.NODES) sheetState.expand() }
        // currentValue changes only when the sheet settles. A drag down to the peek while on NODES
        // therefore sends the screen back to HOME.
        LaunchedEffect(sheetState.currentValue) {
            if (sheetState.currentValue == SheetValue.PartiallyExpanded && screen == JipJipScreen.NODES) viewModel.navigate(JipJipScreen.HOME)
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(JipJipColors.bgTop, JipJipColors.bgBottom))),
        ) {
            // The glow is a 460 by 360 box anchored at the bottom centre and pushed 90dp down, so
            // part of it lies past the screen edge, then blurred by 64dp.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = 90.dp)
                    .size(width = 460.dp, height = 360.dp)
                    .blur(64.dp)
                    .background(
                        Brush.radialGradient(listOf(JipJipColors.brand2.copy(alpha = .55f), JipJipColors.brand1.copy(alpha = .30f), Color.Transparent)),
                    ),
            )
            BottomSheetScaffold(
                sheetContent = { GlassServerSheet(uiState.value, viewModel, sheetState.targetValue == SheetValue.Expanded) },
                scaffoldState = scaffoldState,
                sheetPeekHeight = 156.dp,
                sheetContainerColor = Color.Transparent,
                sheetContentColor = JipJipColors.textPrimary,
                sheetTonalElevation = 0.dp,
                sheetShadowElevation = 0.dp,
                sheetDragHandle = {},
                containerColor = Color.Transparent,
            ) { HomeMain(uiState.value, viewModel, requestPermission, { scope.launch { drawerState.open() } }, openAuth) }
        }
    }
}
