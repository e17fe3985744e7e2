/*
 * Serializable request carrying a challenge id, a code, a new password and a recovery-codes-saved
 * flag.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class TotpRecoveryConfirmRequest(
    val challengeId: String,
    val code: String,
    val newPassword: String,
    val recoveryCodesSaved: Boolean,
)
