/*
 * Turns the body of a 403 response into a ConnectConfigError. The body is parsed as a JSON object,
 * and its code string picks the error case. If the body cannot be read as an object, the result is
 * EntitlementDenied.
 */
package com.eldetra.app.jipjip.net

import com.eldetra.app.jipjip.config.ConnectConfigError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Классификация ответа 403 по полю `code` JSON-тела:
 * `device_limit` → [ConnectConfigError.DeviceLimitReached],
 * `device_replaced` → [ConnectConfigError.DeviceReplaced],
 * `quota_exhausted` → [ConnectConfigError.QuotaExhausted] (с данными об использовании из тела);
 * любой другой/отсутствующий код или нечитаемое тело → [ConnectConfigError.EntitlementDenied].
 */
object Connect403 {
    private val json = Json { ignoreUnknownKeys = true }

    fun classify(body: String): ConnectConfigError {
        // A body that is not JSON, or is JSON but not an object (an array, for example), throws
        // inside runCatching, which yields EntitlementDenied.
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return ConnectConfigError.EntitlementDenied
        // Quota fields that are missing or not numeric fall back: usedBytes and resetAtEpoch
        // become 0, and limitBytes becomes null. For example,
        // {"code":"quota_exhausted","used_bytes":"abc"} gives usedBytes 0.
        return when (obj["code"]?.jsonPrimitive?.contentOrNull) {
            "device_limit" -> ConnectConfigError.DeviceLimitReached
            "device_replaced" -> ConnectConfigError.DeviceReplaced
            "quota_exhausted" -> ConnectConfigError.QuotaExhausted(
                usedBytes = obj["used_bytes"]?.jsonPrimitive?.longOrNull ?: 0L,
                limitBytes = obj["limit_bytes"]?.jsonPrimitive?.longOrNull,
                resetAtEpoch = obj["reset_at_epoch"]?.jsonPrimitive?.longOrNull ?: 0L,
            )
            else -> ConnectConfigError.EntitlementDenied
        }
    }
}
