/*
 * Serializable pair of a two-factor challenge id and the submitted code; both fields are required.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class VerifyTwoFactorRequest(
    val challengeId: String,
    val code: String,
)
