/*
 * Serializable result of an admin support action on a user, carrying the outcome, optional session
 * and delivery details, and the resulting support state.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from the input; state has no default and must
 * always be present.
 */
@Serializable
data class AdminUserSupportActionResultDto(
    val action: String,
    val accepted: Boolean,
    val status: String,
    val message: String,
    val revokedSessionCount: Int = 0,
    val expiresAt: Long? = null,
    val deliveryChannel: String = "",
    val deliveryStatus: String = "",
    val supportSession: SessionDto? = null,
    val state: AdminUserSupportStateDto
)
