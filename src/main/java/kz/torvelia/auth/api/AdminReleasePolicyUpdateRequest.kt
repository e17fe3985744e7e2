/*
 * Serializable admin payload setting one platform's current and minimum supported version and
 * build, forced-update flag, rollout percentage and update URL.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminReleasePolicyUpdateRequest(
    val platform: String,
    val currentVersion: String,
    val currentBuild: Int,
    val minimumSupportedVersion: String,
    val minimumSupportedBuild: Int,
    val forceUpdateEnabled: Boolean,
    val rolloutPercentage: Int,
    val updateUrl: String,
)
