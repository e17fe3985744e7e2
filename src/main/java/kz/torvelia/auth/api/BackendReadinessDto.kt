/*
 * Models a backend readiness report (status, environment, seed requirement, checks and suggested
 * next actions) decoded with kotlinx.serialization.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input, while missing required ones make decoding
 * fail.
 */
@Serializable
data class BackendReadinessDto(
    val status: String,
    val service: String,
    val version: String = "local",
    val gitSha: String = "local",
    val environment: String,
    val demoSeedRequired: Boolean,
    val seedVersion: String = "",
    val generatedAt: Long,
    val checks: List<BackendReadinessCheckDto> = emptyList(),
    val nextActions: List<String> = emptyList(),
)
