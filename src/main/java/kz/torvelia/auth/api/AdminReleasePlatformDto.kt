/*
 * Declares a kotlinx-serializable data holder for one platform's release settings in an admin API:
 * versions, builds, force-update flag, rollout, update link and usage counts.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Decoding needs every field except versions, updatedAt and updatedBy, which take their defaults
 * when a payload omits them.
 */
@Serializable
data class AdminReleasePlatformDto(
    val platform: String,
    val currentVersion: String,
    val currentBuild: Int,
    val minimumSupportedVersion: String,
    val minimumSupportedBuild: Int,
    val forceUpdateEnabled: Boolean,
    val rolloutPercentage: Int,
    val updateUrl: String,
    val trackedUsers: Int,
    val versions: List<ReleaseVersionUsageDto> = emptyList(),
    val updatedAt: Long = 0L,
    val updatedBy: String = "",
)
