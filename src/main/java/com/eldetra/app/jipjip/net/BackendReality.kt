package com.eldetra.app.jipjip.net

/** Параметры REALITY, полученные от бэкенда. */
data class BackendReality(
    val serverName: String,
    val publicKey: String,
    val shortId: String,
    val fingerprint: String,
    val flow: String,
)
