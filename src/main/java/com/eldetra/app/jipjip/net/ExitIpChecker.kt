/*
 * Finds the public exit IP by asking an HTTP endpoint through OkHttp on the IO dispatcher. One
 * path reads a plain-text body, and the other reads a key=value trace from a literal IPv4 address.
 * Both go through get, which turns any failure into null.
 */
package com.eldetra.app.jipjip.net

import com.eldetra.app.data.api.ApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Возвращает публичный IP, с которого реально идёт наш трафик. null при любой ошибке сети.
 */
class ExitIpChecker(
    private val client: OkHttpClient = defaultClient(),
    private val endpoint: String = ApiConfig.local("https://ifconfig.me/ip"),
    // Прямой IPv4-литерал, без DNS.
    private val noDnsEndpoint: String = ApiConfig.local("https://1.1.1.1/cdn-cgi/trace"),
) : ExitIpProvider {

    /**
     * Only surrounding whitespace is trimmed, and the body is not checked to be an IP.
     */
    override suspend fun currentExitIp(): String? = withContext(Dispatchers.IO) {
        get(endpoint)?.trim()
    }

    // Cloudflare-trace отдаёт plain-text строки key=value; нужна только `ip=`.
    override suspend fun probeExitIpNoDns(): String? = withContext(Dispatchers.IO) {
        val body = get(noDnsEndpoint) ?: return@withContext null
        body.lineSequence()
            .firstOrNull { it.startsWith("ip=") }
            ?.substringAfter("ip=")
            ?.trim()
    }

    private fun get(url: String): String? = try {
        val req = Request.Builder().url(url).header("User-Agent", "curl/8").build()
        // The use call closes the response on every path, and a non-2xx status gives null instead
        // of the error page body.
        client.newCall(req).execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
    } catch (e: Exception) {
        // Timeouts, DNS failures and connection errors all end here as null.
        null
    }

    companion object {
        /**
         * callTimeout limits the whole call, including connect and body read, to 12 seconds.
         */
        fun defaultClient() = OkHttpClient.Builder()
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }
}
