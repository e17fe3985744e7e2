/*
 * Serializable session record whose readOnly flag falls back to false when decoded input omits it.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminUserSessionDto(
    val id: String,
    val platform: String,
    val deviceLabel: String,
    val expiresAt: Long,
    val readOnly: Boolean = false,
)
