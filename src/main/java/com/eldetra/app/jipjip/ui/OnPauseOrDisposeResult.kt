package com.eldetra.app.jipjip.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause or dispose result that runs nothing, for effects needing no cleanup.
 */
internal class OnPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    // Nothing is released on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
    }

}
