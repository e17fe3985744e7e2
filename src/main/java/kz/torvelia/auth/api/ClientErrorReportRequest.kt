/*
 * Serializable payload describing a client-side error report, carrying where it occurred, its
 * severity, stack and build details.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Only platform and message are required, and every other field falls back to an empty or default
 * value.
 */
@Serializable
data class ClientErrorReportRequest(
    val platform: String,
    val screen: String = "",
    val api: String = "",
    val requestId: String? = null,
    val message: String,
    val severity: String = "error",
    val stack: String = "",
    val appVersion: String = "",
    val build: Int = 0,
    val metadata: Map<String, String> = emptyMap()
)
