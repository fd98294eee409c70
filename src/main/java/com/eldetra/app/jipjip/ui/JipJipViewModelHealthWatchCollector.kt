package com.eldetra.app.jipjip.ui

import kotlinx.coroutines.flow.FlowCollector

internal class JipJipViewModelHealthWatchCollector(private val viewModel: JipJipViewModel) : FlowCollector<JipJipUiState> {
    override suspend fun emit(state: JipJipUiState) {
        // The health watch runs only while the status is one of the watched states.
        if (state.status in JipJipViewModel.HEALTH_WATCHED_STATES) {
            // This runs on every state emission, so start and stop are called repeatedly for an
            // unchanged status.
            viewModel.startHealthWatch()
        } else {
            viewModel.stopHealthWatch()
        }
    }
}
