/*
 * Interface for reading, setting and clearing one node id, plus a None implementation that keeps
 * nothing.
 */
package com.eldetra.app.jipjip.config

/**
 * Stores the selected node id.
 */
interface SelectedNodeStore {
    val selectedNodeId: String?
    fun setSelectedNodeId(id: String)
    fun clear()

    /**
     * Writes are ignored here, so selectedNodeId reads null even right after setSelectedNodeId.
     */
    object None : SelectedNodeStore {
        override val selectedNodeId: String? get() = null
        override fun setSelectedNodeId(id: String) = Unit
        override fun clear() = Unit
    }
}
