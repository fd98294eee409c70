package com.eldetra.app.jipjip.net

import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

/**
 * Кэширует каждую успешную непустую резолюцию; если следующий lookup падает с
 * `UnknownHostException`, отдаёт закэшированный ответ, а не роняет запрос.
 */
class LastKnownGoodDns(
    private val delegate: Dns = Dns.SYSTEM,
) : Dns {
    private val lastGood = ConcurrentHashMap<String, List<InetAddress>>()

    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            val result = delegate.lookup(hostname)
            // Empty answers are returned but not cached, so they never overwrite an earlier good
            // answer.
            if (result.isNotEmpty()) lastGood[hostname] = result
            result
        } catch (e: UnknownHostException) {
            lastGood[hostname] ?: throw e
        }
    }

    /** Есть ли закэшированный ответ для [hostname]. */
    fun hasCachedAnswer(hostname: String): Boolean = lastGood.containsKey(hostname)
}
