/*
 * Serializable recovery-completion request; twoFactorCode may be omitted when decoding, taking its
 * default.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class CompletePasswordRecoveryRequest(
    val token: String,
    val newPassword: String,
    val twoFactorCode: String = "",
)
