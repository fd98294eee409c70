/*
 * Defines a sink for connection reports; flushPending does nothing unless overridden.
 */
package com.eldetra.app.jipjip.diagnostics

import com.eldetra.app.jipjip.model.ConnectionReport

interface ConnectionReporter {
    fun report(report: ConnectionReport)

    fun flushPending() = Unit
}
