/*
 * Holds aggregated counts and rates over connection attempts and renders them as a plain-text
 * operator report. toOperatorText writes fixed headline lines first, then adds each grouped
 * section only when its data is non-empty. It uses render to order map entries by count.
 */
package com.eldetra.app.jipjip.diagnostics

data class ConnectionReportSummary(
    val totalAttempts: Int,
    val successCount: Int,
    val failureCount: Int,
    val successRatePct: Int,
    val failureRatePct: Int,
    val successRatePctExclCarrier: Int,
    val byDiagnosticCategory: Map<String, Int>,
    val byNodeId: Map<String, Int>,
    val byNetworkType: Map<String, Int>,
    val byConnectionMode: Map<String, Int>,
    val byFailureStage: Map<String, Int>,
    val verifyFailedCount: Int,
    val carrierPathIssueCount: Int,
    val unknownCount: Int,
    val topFailureReasons: List<Pair<String, Int>>,
    val nodeStats: Map<String, NodeStat>,
    val betaReadinessHints: List<String>,
) {
    /**
     * Every line goes through appendLine, so each ends in a newline; the trailing trimEnd strips
     * the final newline and any trailing whitespace.
     */
    fun toOperatorText(): String = buildString {
        appendLine("JipJip connection summary")
        appendLine(
            "  attempts=$totalAttempts success=$successCount failure=$failureCount",
        )
        appendLine(
            "  success_rate=$successRatePct% " +
                "(excl. carrier blocks=$successRatePctExclCarrier%)",
        )
        appendLine(
            "  carrier_path_issues=$carrierPathIssueCount " +
                "verify_failed=$verifyFailedCount unknown=$unknownCount",
        )
        if (byNetworkType.isNotEmpty()) {
            appendLine("  by_network=${byNetworkType.render()}")
        }
        if (byConnectionMode.isNotEmpty()) {
            appendLine("  by_mode=${byConnectionMode.render()}")
        }
        if (nodeStats.isNotEmpty()) {
            appendLine("  by_node:")
            // toSortedMap orders nodes by id, so the output order does not depend on the map's
            // iteration order.
            nodeStats.toSortedMap().forEach { (nodeId, stat) ->
                appendLine(
                    "    $nodeId: ${stat.successes}/${stat.attempts} ok " +
                        "(${stat.successRatePctExclCarrier}% excl carrier, " +
                        "node_faults=${stat.nodeAttributedFailures})",
                )
            }
        }
        // topFailureReasons is printed in the order it was given; unlike the maps, it is not
        // re-sorted here.
        if (topFailureReasons.isNotEmpty()) {
            appendLine(
                "  top_failures: " +
                    topFailureReasons.joinToString(", ") { (label, count) -> "$label=$count" },
            )
        }
        if (betaReadinessHints.isNotEmpty()) {
            appendLine("  readiness:")
            betaReadinessHints.forEach { appendLine("    - $it") }
        }
    }.trimEnd()

    /**
     * Sorts by descending count, e.g. {wifi=2, lte=5} renders as "lte:5 wifi:2"; ties keep map
     * iteration order because sortedByDescending is stable.
     */
    private fun Map<String, Int>.render(): String =
        entries.sortedByDescending { it.value }.joinToString(" ") { "${it.key}:${it.value}" }
}
