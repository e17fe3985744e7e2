/*
 * One named check in a health reply; a missing duration or message takes its default.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class BackendHealthCheckDto(
    val name: String,
    val status: String,
    val durationMs: Long = 0,
    val message: String = "",
)
