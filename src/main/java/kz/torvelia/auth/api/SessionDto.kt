/*
 * Serializable session payload carrying the token, user, organization, expiry and support-mode
 * flags.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * When decoded without accessVersion, the value falls back to the nested user's accessVersion.
 */
@Serializable
data class SessionDto(
    val token: String,
    val user: UserDto,
    val organization: OrganizationDto,
    val expiresAt: Long,
    val serverTimeMillis: Long = 0,
    val accessVersion: Long = user.accessVersion,
    val readOnlySupport: Boolean = false,
    val supportReason: String = "",
)
