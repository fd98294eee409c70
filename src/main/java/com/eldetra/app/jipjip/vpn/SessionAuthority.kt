package com.eldetra.app.jipjip.vpn

/** The server's answer about this session, asked outside the tunnel. */
enum class SessionAuthority {
    AUTHORIZED,
    /** The session is no longer accepted (401). */
    REJECTED,
    /** The account signed in on another device. */
    REPLACED,
    UNREACHABLE,
    /** No one was asked (no network or no gateway). */
    NOT_ASKED,
}
