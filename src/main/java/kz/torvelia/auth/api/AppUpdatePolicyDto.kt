/*
 * Carries one platform build's update policy as a kotlinx-serializable value: supported and latest
 * builds, forced or recommended update, target URL, message and optional release flags.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdatePolicyDto(
    val platform: String,
    val currentBuild: Int,
    val minimumSupportedBuild: Int,
    val latestBuild: Int,
    val forceUpdate: Boolean,
    val recommendedUpdate: Boolean,
    val updateUrl: String,
    val message: String,
    val releaseFlags: Map<String, Boolean> = emptyMap()
) {
    companion object {
        /**
         * Builds a no-update policy by pinning minimum and latest to currentBuild; for build 42
         * all three are 42 and both flags are false.
         */
        fun compatible(
            platform: String,
            build: Int,
            message: String = "Версия приложения поддерживается."
        ): AppUpdatePolicyDto = AppUpdatePolicyDto(
            platform = platform,
            currentBuild = build,
            minimumSupportedBuild = build,
            latestBuild = build,
            forceUpdate = false,
            recommendedUpdate = false,
            updateUrl = "",
            message = message,
            releaseFlags = emptyMap()
        )
    }
}
