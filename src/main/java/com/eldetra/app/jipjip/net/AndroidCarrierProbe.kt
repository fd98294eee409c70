package com.eldetra.app.jipjip.net

import com.eldetra.app.data.api.ApiConfig
import com.eldetra.app.jipjip.model.CarrierProbe
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp-backed control-target reachability probe. Issues a small HTTPS
 * GET to a known always-up endpoint; a successful round trip means the *control*
 * internet is up even if the proxy is not. Pure I/O. Short, bounded timeouts so
 * the probe is not stalled on a blocked network.
 */
class AndroidCarrierProbe(
    private val client: OkHttpClient = defaultClient(),
    private val targets: List<String> = DEFAULT_TARGETS.map(ApiConfig::local),
) : CarrierProbe {

    override suspend fun controlHttpsReachable(): Boolean? = withContext(Dispatchers.IO) {
        // Null means no targets were configured, unlike false, which means every target failed.
        if (targets.isEmpty()) return@withContext null
        for (url in targets) {
            // Targets are tried in order, and the first 2xx wins. Any exception, including a
            // timeout, just moves on to the next target.
            val reachable = try {
                client.newCall(Request.Builder().url(url).get().build()).execute()
                    .use { it.isSuccessful }
            } catch (_: Exception) {
                false
            }
            if (reachable) return@withContext true
        }
        false
    }

    companion object {
        // Always-up HTTPS endpoints; any one returning 2xx counts as "control
        // internet is up".
        private val DEFAULT_TARGETS = listOf(
            "https://www.google.com/generate_204",
            "https://cloudflare.com/cdn-cgi/trace",
        )

        /**
         * callTimeout bounds each whole call. The worst case with the defaults is about 12 s.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .callTimeout(6, TimeUnit.SECONDS)
            .build()
    }
}
