/*
 * Serializable payload pairing a nested LoginRequest with the new password string.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class CompleteTemporaryPasswordRequest(
    val login: LoginRequest,
    val newPassword: String,
)
