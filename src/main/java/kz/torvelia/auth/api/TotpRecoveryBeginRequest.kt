/*
 * Serializable request body whose three string fields have no defaults, so decoding requires each
 * one.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class TotpRecoveryBeginRequest(
    val developerCode: String,
    val identityReference: String,
    val reason: String,
)
