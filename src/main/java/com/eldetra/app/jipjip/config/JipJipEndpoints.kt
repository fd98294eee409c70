package com.eldetra.app.jipjip.config

/** Backend endpoint paths. Hosts are supplied separately. */
object JipJipEndpoints {
    /**
     * Every path starts with '/', ready to append to a separately supplied host.
     */
    const val NODES = "/v1/vpn/nodes"
    const val CONNECT_TOKEN = "/v1/vpn/connect-token"
    const val CONNECTION_REPORT = "/v1/vpn/connection-report"
    const val DEVICE_REGISTER = "/v1/devices/register"
}
