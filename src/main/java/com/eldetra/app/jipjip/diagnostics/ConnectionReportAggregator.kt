/*
 * Turns a list of connection reports into one summary with no state kept between calls. summarize
 * keeps only SUCCESS and FAILURE attempts, counts them, and splits failures into carrier-path,
 * verify and unknown buckets. It then groups attempts by node, network, mode, category and stage
 * and builds per-node stats. Every percentage goes through pct, and hints turns the totals into
 * readable Beta-gate notes.
 */
package com.eldetra.app.jipjip.diagnostics

import com.eldetra.app.jipjip.model.AttemptResult
import com.eldetra.app.jipjip.model.ConnectionReport
import com.eldetra.app.jipjip.model.DiagnosticCategory
import com.eldetra.app.jipjip.model.FailureStage
import kotlin.math.roundToInt

/**
 * Aggregates redacted connection-stability reports into the numbers needed to decide the Beta
 * gate. PURE (no Android, no I/O).
 *
 * The success rate EXCLUDES carrier blocks from the denominator: a failure the carrier blocks
 * is carrier-limited, not a node fault.
 *
 * Carrier-path categories are read via [DiagnosticCategory.isCarrierPath].
 */
object ConnectionReportAggregator {

    /** Beta gate: non-blocked connect success must be at or above this. */
    const val BETA_SUCCESS_THRESHOLD_PCT = 80

    /**
     * Each count is taken over the terminal list or its failures. Example: 10 terminal reports
     * with 6 successes and 3 carrier failures give successRatePct 60 and successRatePctExclCarrier
     * pct(6, 7) = 86.
     */
    fun summarize(reports: List<ConnectionReport>): ConnectionReportSummary {
        // Consider only TERMINAL attempts (SUCCESS or FAILURE); anything else is not counted.
        val term = reports.filter {
            it.result == AttemptResult.SUCCESS || it.result == AttemptResult.FAILURE
        }
        val total = term.size
        val success = term.count { it.result == AttemptResult.SUCCESS }
        val failure = total - success
        val failures = term.filter { it.result == AttemptResult.FAILURE }

        // Only failures count as carrier blocks, and a null category never counts as carrier-path.
        val carrier = failures.count { it.diagnosticCategory?.isCarrierPath == true }
        val verifyFail = failures.count {
            it.diagnosticCategory == DiagnosticCategory.VERIFY_FAILED ||
                it.failureStage == FailureStage.EXIT_IP_MISMATCH
        }
        // Needs both an UNKNOWN stage and no real category, so an UNKNOWN stage with a known
        // category is not counted here.
        val unknown = failures.count {
            it.failureStage == FailureStage.UNKNOWN &&
                (it.diagnosticCategory == null || it.diagnosticCategory == DiagnosticCategory.UNKNOWN)
        }

        // Blank node ids are pooled under one key, the same key nodeStats uses below, so the two
        // maps line up.
        val byNode = term.groupingBy { it.nodeId.ifBlank { "(none)" } }.eachCount()
        val byNetwork = term.groupingBy { it.networkType?.takeIf { n -> n.isNotBlank() } ?: "unknown" }
            .eachCount()
        val byMode = term.groupingBy { it.connectionMode?.takeIf { m -> m.isNotBlank() } ?: "unknown" }
            .eachCount()
        val byCategory = failures.groupingBy { it.diagnosticCategory?.name ?: "UNCLASSIFIED" }
            .eachCount()
        // Failures with stage NONE are left out, so the stage counts can sum to less than
        // failureCount.
        val byStage = failures.filter { it.failureStage != FailureStage.NONE }
            .groupingBy { it.failureStage.name }.eachCount()

        // Per node: success vs CARRIER failures vs NODE failures. The success rate EXCLUDES carrier
        // blocks from the denominator: if every failure on a node is carrier,
        // successRatePctExclCarrier is 100% (carrier-limited), NOT 0% (broken).
        val byNodeStats = term.groupBy { it.nodeId.ifBlank { "(none)" } }.mapValues { (_, rs) ->
            val n = rs.size
            val s = rs.count { it.result == AttemptResult.SUCCESS }
            val c = rs.count {
                it.result == AttemptResult.FAILURE && it.diagnosticCategory?.isCarrierPath == true
            }
            // Example: 4 attempts with 1 success and 2 carrier failures give nonCarrierAttempts 2,
            // nodeAttributedFailures 1 and a rate of pct(1, 2) = 50.
            val nonCarrierAttempts = n - c
            NodeStat(
                attempts = n,
                successes = s,
                carrierPathFailures = c,
                nodeAttributedFailures = n - s - c,
                successRatePctExclCarrier = pct(s, nonCarrierAttempts),
            )
        }

        // Holds up to five (stage name, count) pairs, highest count first, and fewer when fewer
        // stages occur.
        val topFailure = byStage.entries.sortedByDescending { it.value }.take(5).map { it.key to it.value }

        // With no terminal attempts pct returns 100, so an empty list reports 100% success and
        // failureRatePct is forced to 0. Otherwise failureRatePct is 100 minus the rounded success
        // rate.
        val successPct = pct(success, total)
        val successExclCarrierPct = pct(success, total - carrier)

        return ConnectionReportSummary(
            totalAttempts = total,
            successCount = success,
            failureCount = failure,
            successRatePct = successPct,
            failureRatePct = if (total == 0) 0 else 100 - successPct,
            successRatePctExclCarrier = successExclCarrierPct,
            byDiagnosticCategory = byCategory,
            byNodeId = byNode,
            byNetworkType = byNetwork,
            byConnectionMode = byMode,
            byFailureStage = byStage,
            verifyFailedCount = verifyFail,
            carrierPathIssueCount = carrier,
            unknownCount = unknown,
            topFailureReasons = topFailure,
            nodeStats = byNodeStats,
            betaReadinessHints = hints(total, successExclCarrierPct, carrier, unknown, byNetwork),
        )
    }

    /**
     * Rounds to the nearest whole percent, so 2 of 3 gives 67. A zero or negative denominator
     * yields 100 instead of dividing by zero.
     */
    private fun pct(num: Int, denom: Int): Int =
        if (denom <= 0) 100 else ((num * 100.0 / denom).roundToInt())

    /**
     * Builds the notes in a fixed order: attempt volume, network spread, the threshold verdict
     * (always present), then the carrier and unknown counts when they are non-zero.
     */
    private fun hints(
        total: Int,
        successExclCarrier: Int,
        carrier: Int,
        unknown: Int,
        byNetwork: Map<String, Int>,
    ): List<String> {
        val h = mutableListOf<String>()
        if (total < 20) {
            h += "Only $total terminal attempts — collect more before judging (target: 5–20 testers)."
        }
        // An empty report list gives 0 network types here. Its success rate is 100, so the verdict
        // below still says it meets the bar.
        if (byNetwork.size < 2) {
            h += "Only ${byNetwork.size} network type(s) seen — need Wi-Fi AND mobile coverage."
        }
        h += if (successExclCarrier >= BETA_SUCCESS_THRESHOLD_PCT) {
            "Non-blocked success rate $successExclCarrier% meets the $BETA_SUCCESS_THRESHOLD_PCT% Beta bar."
        } else {
            "Non-blocked success rate $successExclCarrier% is BELOW the $BETA_SUCCESS_THRESHOLD_PCT% Beta bar — do not enter Beta yet."
        }
        if (carrier > 0) {
            h += "$carrier carrier-path block(s) recorded (excluded from the node/success denominator — NOT a node fault)."
        }
        if (unknown > 0) {
            h += "$unknown unclassified failure(s) — investigate before Beta so diagnostics stay trustworthy."
        }
        return h
    }
}
