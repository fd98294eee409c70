/*
 * Discards every report; flushPending keeps the interface's do-nothing default.
 */
package com.eldetra.app.jipjip.diagnostics

import com.eldetra.app.jipjip.model.ConnectionReport

class FutureBackendConnectionReporter : ConnectionReporter {
    override fun report(report: ConnectionReport) {
        // Intentionally a no-op.
    }
}
