/*
 * Serializable request carrying a new password and an optional reason.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * A missing "reason" in decoded input falls back to the default.
 */
@Serializable
data class ResetUserPasswordRequest(
    val password: String,
    val reason: String = "Сброс пароля сотрудника",
)
