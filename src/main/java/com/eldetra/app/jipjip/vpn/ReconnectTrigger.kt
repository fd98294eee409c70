package com.eldetra.app.jipjip.vpn

/** Why an automatic reconnect was started. */
enum class ReconnectTrigger { CORE_FAILURE, NETWORK_TRANSITION }
