/*
 * Request and error counts with average and maximum duration for one method and route.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class ObservabilityMetricDto(
    val method: String,
    val route: String,
    val requests: Long,
    val errors: Long = 0,
    val averageDurationMs: Long = 0,
    val maxDurationMs: Long = 0,
)
