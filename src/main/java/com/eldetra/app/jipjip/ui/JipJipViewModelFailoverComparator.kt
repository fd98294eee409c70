package com.eldetra.app.jipjip.ui

import com.eldetra.app.jipjip.model.VpnNode

/**
 * Orders failover candidates by ascending priority. sortedBy is stable, so ties keep
 * their relative order.
 */
internal class JipJipViewModelFailoverComparator : Comparator<VpnNode> {
    /**
     * compareValues compares rather than subtracts, so distant priorities cannot overflow.
     */
    override fun compare(a: VpnNode, b: VpnNode): Int = compareValues(a.priority, b.priority)
}
