/*
 * Keeps the latest connection reports in memory, published through a read-only StateFlow.
 */
package com.eldetra.app.jipjip.diagnostics

import com.eldetra.app.jipjip.model.ConnectionReport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InMemoryConnectionReporter : ConnectionReporter {
    private val _reports = MutableStateFlow<List<ConnectionReport>>(emptyList())
    val reports: StateFlow<List<ConnectionReport>> = _reports.asStateFlow()

    override fun report(report: ConnectionReport) {
        // A new list is assigned so the StateFlow emits it; takeLast drops the oldest entries, so
        // a 51st report evicts the first.
        _reports.value = (_reports.value + report).takeLast(MAX_KEPT)
    }

    private companion object {
        const val MAX_KEPT = 50
    }
}
