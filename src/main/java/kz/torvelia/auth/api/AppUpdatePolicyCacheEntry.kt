/*
 * Module-internal record that pairs an AppUpdatePolicyDto with its string key and a Long loadedAt
 * value.
 */
package kz.torvelia.auth.api

internal data class AppUpdatePolicyCacheEntry(
    val key: String,
    val policy: AppUpdatePolicyDto,
    val loadedAt: Long
)
