/*
 * Covers two paths for connection attempt reports. First, the reporter taken from the app
 * container posts each report to a BackendStub, keeps reports that fail to send, and delivers them
 * with the next successful send or an explicit flush. Second, ConnectionReportAggregator turns a
 * list of reports into counts, rates, per-node stats, hints and operator text. The report helper
 * fixes the device fields, so each case sets only node, result, stage, category and network. ids
 * reads back what the stub received, by attempt_id.
 */
package com.eldetra.app.jipjip.diagnostics

import com.eldetra.app.appContainer
import com.eldetra.app.jipjip.model.AttemptResult
import com.eldetra.app.jipjip.model.ConnectionReport
import com.eldetra.app.jipjip.model.DiagnosticCategory
import com.eldetra.app.jipjip.model.FailureStage
import com.eldetra.app.jipjip.model.Transport
import com.eldetra.app.waitUntil
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class ConnectionReportsTest {
    /**
     * The defaults describe a successful wifi attempt on fra-1 with no diagnostic category.
     */
    private fun report(
        id: String,
        node: String = "fra-1",
        result: AttemptResult = AttemptResult.SUCCESS,
        stage: FailureStage = FailureStage.NONE,
        category: DiagnosticCategory? = null,
        network: String? = "wifi",
    ) = ConnectionReport(id, "dev-1", "1.4.1", "vpnservice", Transport.CLOUDFLARE_WS, node, network, 1L, 2L,
        result, stage, null, 0, null, null, diagnosticCategory = category)

    /**
     * Gives the attempt ids in the order the stub recorded them; the !! fails the test if a
     * received report lacks attempt_id.
     */
    private fun BackendStub.ids() = reports.map { it["attempt_id"]!!.jsonPrimitive.content }

    @Test
    fun `reports reach the backend, are spooled while it fails, and are sent on the next success or flush`() {
        var stub = BackendStub().start()
        // The reporter keeps the URL it was built with, so each restarted stub binds this same
        // port to stay reachable.
        val port = stub.url.substringAfterLast(':').toInt()
        val reporter = appContainer(stub.url).jipJipReporter
        reporter.report(report("a1"))
        waitUntil { stub.ids() == listOf("a1") }

        stub.close()
        reporter.report(report("a2"))
        // The pause lets the send of a2 fail against the closed stub, so a2 is held instead of
        // delivered.
        Thread.sleep(500)
        stub = BackendStub(port).start()
        reporter.report(report("a3"))
        // The new stub starts empty, so seeing a2 here means the held report went out along with
        // a3; a set is compared because the test does not pin their order.
        waitUntil { stub.ids().toSet() == setOf("a2", "a3") }

        stub.close()
        reporter.report(report("a4"))
        Thread.sleep(500)
        stub = BackendStub(port).start()
        reporter.flushPending()
        // No new report triggers this send, so a4 arrives through flushPending alone, and a2 and
        // a3 are not sent again.
        waitUntil { stub.ids() == listOf("a4") }
        stub.close()
    }

    @Test
    fun `summary excludes carrier blocks from the success rate and renders for operators`() {
        val summary = ConnectionReportAggregator.summarize(
            listOf(
                report("1"), report("2"), report("3", network = "cellular"),
                report("4", result = AttemptResult.FAILURE, stage = FailureStage.TLS, category = DiagnosticCategory.CARRIER_TLS_BLOCKED),
                report("5", node = "ams-1", result = AttemptResult.FAILURE, stage = FailureStage.TCP_443),
                report("6", result = AttemptResult.IN_PROGRESS),
            ),
        )
        // The IN_PROGRESS report is left out, so 5 of the 6 count, and 3 successes of 5 gives 60.
        assertEquals(5, summary.totalAttempts)
        assertEquals(60, summary.successRatePct)
        // Setting aside the one carrier block leaves 3 successes of 4, which is 75.
        assertEquals(75, summary.successRatePctExclCarrier)
        assertEquals(1, summary.carrierPathIssueCount)
        // Only failures are counted here, and the failure with no category appears as
        // UNCLASSIFIED.
        assertEquals(mapOf("CARRIER_TLS_BLOCKED" to 1, "UNCLASSIFIED" to 1), summary.byDiagnosticCategory)
        // Read with the rendered line below: fra-1 has 4 finished attempts, 3 ok and no node
        // faults, and reaches 100% once its carrier block is set aside. The TCP_443 failure on
        // ams-1 counts as a node fault.
        assertEquals(NodeStat(4, 3, 1, 0, 100), summary.nodeStats["fra-1"])
        assertEquals(NodeStat(1, 0, 0, 1, 0), summary.nodeStats["ams-1"])
        // Both rates, 60 and 75, are under 80, so a hint naming that bar is expected.
        assertTrue(summary.betaReadinessHints.any { "BELOW the 80% Beta bar" in it })
        val text = summary.toOperatorText()
        assertTrue(text, "attempts=5 success=3 failure=2" in text && "(excl. carrier blocks=75%)" in text)
        assertTrue(text, "fra-1: 3/4 ok (100% excl carrier, node_faults=0)" in text && "top_failures: TLS=1, TCP_443=1" in text)
    }
}
