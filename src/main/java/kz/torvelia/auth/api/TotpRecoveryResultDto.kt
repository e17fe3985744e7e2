/*
 * Serializable response with a single integer field, the revoked session count.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class TotpRecoveryResultDto(
    val revokedSessionCount: Int,
)
