package com.eldetra.app.jipjip.diagnostics

/** Per-node connection stats. */
data class NodeStat(val attempts: Int,
                    val successes: Int,
                    val carrierPathFailures: Int,
                    val nodeAttributedFailures: Int,
                    val successRatePctExclCarrier: Int)
