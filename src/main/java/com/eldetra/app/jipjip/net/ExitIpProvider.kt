package com.eldetra.app.jipjip.net

/**
 * Публичный IP, с которого уходит наш трафик. Реализация — [ExitIpChecker].
 */
interface ExitIpProvider {
    /** null — адрес не определился. */
    suspend fun currentExitIp(): String?

    /**
     * Проба экзит-IP по IPv4-литералу, без DNS. null — адрес не определился;
     * реализация по умолчанию всегда возвращает null.
     */
    suspend fun probeExitIpNoDns(): String? = null
}
