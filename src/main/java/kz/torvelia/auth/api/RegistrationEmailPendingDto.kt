/*
 * Serializable value with a status and expiresAt; as a data class, instances compare by field
 * values.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationEmailPendingDto(
    val status: String,
    val expiresAt: Long,
)
