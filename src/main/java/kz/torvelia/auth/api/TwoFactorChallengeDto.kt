/*
 * Carries one two-factor challenge between layers as a serializable value; callers supply the ids
 * and expiry, while the delivery method, status, destination, setup secret and recovery codes fall
 * back to defaults.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * On decoding, challengeId, organizationId, userId and expiresAt must be present; the other fields
 * may be missing and then take their declared defaults.
 */
@Serializable
data class TwoFactorChallengeDto(
    val challengeId: String,
    val organizationId: String,
    val userId: String,
    val deliveryMethod: String = "APP_CODE",
    val maskedDestination: String = "",
    val expiresAt: Long,
    val status: String = "PENDING",
    val setupSecret: String = "",
    val recoveryCodes: List<String> = emptyList()
)
