/*
 * Serializable request body pairing a resume token with organization registration details.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
class RegistrationEmailBeginRequest(
    val resumeToken: String,
    val organization: RegisterOrganizationRequest,
)
