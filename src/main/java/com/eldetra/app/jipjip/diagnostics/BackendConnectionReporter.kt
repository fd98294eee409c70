package com.eldetra.app.jipjip.diagnostics

import com.eldetra.app.jipjip.model.ConnectionReport
import com.eldetra.app.jipjip.net.JipJipBackendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * Decorator: best-effort app-side connection telemetry.
 *
 * Every report goes to [inner] first, then is sent to the backend
 * asynchronously. If the send fails, the payload is added to the
 * [ReportSpool]; after a successful send, or on [flushPending], the spooled
 * payloads are re-sent and the delivered ones are handed back to the spool.
 */
class BackendConnectionReporter internal constructor(
    private val inner: ConnectionReporter,
    private val transport: ReportTransport,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val spool: ReportSpool = ReportSpool.None,
) : ConnectionReporter {

    // One drain at a time, so overlapping drains do not send the same pending item twice.
    private val drainLock = Mutex()

    constructor(
        inner: ConnectionReporter,
        client: JipJipBackendClient,
        scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        spool: ReportSpool = ReportSpool.None,
    ) : this(
        inner = inner,
        transport = object : ReportTransport {
            override suspend fun send(payload: JsonObject) = client.reportConnection(payload)
        },
        scope = scope,
        spool = spool,
    )

    override fun report(report: ConnectionReport) {
        // The local reporter runs first and synchronously, so it never waits on or depends on the
        // backend send.
        inner.report(report)
        val payload = ConnectionReportPayload.build(report)
        // The default scope uses a SupervisorJob, so one failed send does not cancel other report
        // or drain jobs.
        scope.launch {
            // A thrown exception counts as failure, the same as a false result.
            val sentInline = runCatching { transport.send(payload) }.getOrDefault(false)
            if (sentInline) {
                // Spooled reports are retried only after a live send succeeds.
                drain()
            } else {
                // Send failed or was rejected: keep the payload for a later drain.
                runCatching { spool.add(payload) }
            }
        }
    }

    /** Drain previously-spooled reports in the background. */
    override fun flushPending() {
        scope.launch { drain() }
    }

    private suspend fun drain() = drainLock.withLock {
        // If the spool cannot be read, nothing is treated as pending.
        val pending = runCatching { spool.pending() }.getOrDefault(emptyList())
        if (pending.isEmpty()) return@withLock
        val delivered = ArrayList<JsonObject>()
        for (item in pending) {
            val ok = runCatching { transport.send(item) }.getOrDefault(false)
            // Stop at the first failure; the rest stays queued.
            if (!ok) break
            delivered.add(item)
        }
        // Only the items sent in order before the first failure are passed back.
        if (delivered.isNotEmpty()) {
            runCatching { spool.delivered(delivered) }
        }
    }
}
