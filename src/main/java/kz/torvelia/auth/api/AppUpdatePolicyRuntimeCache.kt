/*
 * Keeps one in-memory update policy stamped with its save time; each save replaces it, whatever
 * the key.
 */
package kz.torvelia.auth.api

import kz.torvelia.core.getPlatformTimeMillis

internal object AppUpdatePolicyRuntimeCache {
    private var entry: AppUpdatePolicyCacheEntry? = null

    // Returns the cached policy only for the same key and for at most one hour.
    fun load(key: String): AppUpdatePolicyDto? {
        val current = entry ?: return null
        if (current.key != key) return null
        // 60 * 60 * 1000 ms is one hour, and because the check is strictly greater, an entry
        // exactly one hour old is still returned.
        if (getPlatformTimeMillis() - current.loadedAt > 60 * 60 * 1000L) return null
        return current.policy
    }

    fun save(key: String, policy: AppUpdatePolicyDto) {
        entry = AppUpdatePolicyCacheEntry(key, policy, getPlatformTimeMillis())
    }
}
