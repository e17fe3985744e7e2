/*
 * Carries a TOTP setup secret, recovery codes and expiry as one kotlinx-serializable payload.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class TotpRecoverySetupDto(
    val challengeId: String,
    val setupSecret: String,
    val recoveryCodes: List<String>,
    val expiresAt: Long,
)
