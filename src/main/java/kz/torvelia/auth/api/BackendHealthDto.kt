/*
 * Holds a serializable backend health report; defaults fill fields the input omits.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Only status, service and timestamp lack defaults, so decoding fails without them.
 */
@Serializable
data class BackendHealthDto(
    val status: String,
    val service: String,
    val version: String = "local",
    val gitSha: String = "local",
    val timestamp: Long,
    val uptimeMs: Long = 0,
    val startupDurationMs: Long? = null,
    val checks: List<BackendHealthCheckDto> = emptyList(),
)
