/*
 * Serializable payload that carries an organization identifier and a user identifier together.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordChangeRequiredDto(
    val organizationId: String,
    val userId: String,
)
