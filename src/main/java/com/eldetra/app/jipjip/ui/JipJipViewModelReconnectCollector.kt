/*
 * Feeds each engine retry attempt number into the UI state's reconnectCount, replacing the
 * previous value rather than adding to it.
 */
package com.eldetra.app.jipjip.ui

import kotlinx.coroutines.flow.FlowCollector

internal class JipJipViewModelReconnectCollector(private val viewModel: JipJipViewModel) : FlowCollector<Int> {
    // Engine retry attempts → the dashboard's reconnect counter.
    override suspend fun emit(attempt: Int) {
        viewModel._state.value = viewModel._state.value.copy(reconnectCount = attempt)
    }
}
