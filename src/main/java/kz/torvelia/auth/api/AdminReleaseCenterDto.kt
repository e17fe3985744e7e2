package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/** Release platforms together with the usage window in days. */
@Serializable
data class AdminReleaseCenterDto(
    val platforms: List<AdminReleasePlatformDto>,
    val usageWindowDays: Int = 30,
    val generatedAt: Long
)
