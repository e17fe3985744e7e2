/*
 * Serializable request body carrying the phone number to start password recovery.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class RequestPasswordRecoveryRequest(
    val phone: String
)
