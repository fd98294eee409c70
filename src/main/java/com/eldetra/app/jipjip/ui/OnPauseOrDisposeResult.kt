package com.eldetra.app.jipjip.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

/**
 * Pause or dispose result that runs nothing, for effects needing no cleanup.
 */
internal class OnPauseOrDisposeResult : LifecyclePauseOrDisposeEffectResult {
    // Nothing is released on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
    }

}
