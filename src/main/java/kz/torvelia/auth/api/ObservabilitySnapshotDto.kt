/*
 * Carries one point-in-time snapshot of server observability: request and error counters,
 * per-route metrics, build identity, live load and background task states, all in one serializable
 * value.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Every property after routes has a default, so kotlinx.serialization accepts input that omits it
 * and fills in that default.
 */
@Serializable
data class ObservabilitySnapshotDto(
    val startedAt: Long,
    val uptimeMs: Long,
    val totalRequests: Long,
    val errorResponses: Long,
    val clientErrors: Long,
    val routes: List<ObservabilityMetricDto>,
    val latestClientErrorIds: List<String> = emptyList(),
    val version: String = "local",
    val gitSha: String = "local",
    val activeHttpRequests: Int = 0,
    val activeSessions: Int = 0,
    val databaseConnections: BackendConnectionPoolDto = BackendConnectionPoolDto(),
    val backgroundTasks: List<BackendTaskStatusDto> = emptyList(),
)
