/*
 * Serializable recovery outcome: completion flag, number of revoked sessions, and a message.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class CompletePasswordRecoveryResultDto(
    val completed: Boolean,
    val revokedSessionCount: Int,
    val message: String,
)
