/*
 * Serializable usage figures for one platform, version and build: user count, percentage and
 * last-seen timestamp.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseVersionUsageDto(
    val platform: String,
    val version: String,
    val build: Int,
    val userCount: Int,
    val percentage: Double,
    val lastSeenAt: Long,
)
