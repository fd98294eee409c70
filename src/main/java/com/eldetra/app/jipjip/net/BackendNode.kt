/*
 * Holds one node record, where failoverGroup defaults to "default" and priority to 10 when
 * omitted.
 */
package com.eldetra.app.jipjip.net

data class BackendNode(
    val id: String,
    val name: String,
    val region: String,
    val tier: String,
    val protocol: String,
    val health: String,
    val failoverGroup: String = "default",
    val priority: Int = 10,
)
