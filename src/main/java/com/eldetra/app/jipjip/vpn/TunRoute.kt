package com.eldetra.app.jipjip.vpn

/** TUN 虚拟网卡的路由条目。 */
data class TunRoute(val address: String, val prefix: Int)
