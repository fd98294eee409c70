/*
 * Adapts Kotlin lists to the libbox iterator interfaces so libbox can read strings and network
 * interfaces one at a time; each adapter wraps a single list iterator and can be read through only
 * once.
 */
package com.eldetra.app.jipjip.vpn

import libbox.NetworkInterface
import libbox.NetworkInterfaceIterator
import libbox.StringIterator

/** The lists handed to libbox, which reads them through its iterator interfaces. */
class StringList(list: List<String>) : StringIterator {
    private val iterator = list.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): String = iterator.next()
}

class NetworkInterfaceList(list: List<NetworkInterface>) : NetworkInterfaceIterator {
    private val iterator = list.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): NetworkInterface = iterator.next()
}
