/*
 * Serializable request body carrying a new organization status and a reason.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * A missing reason decodes as an empty string.
 */
@Serializable
data class ChangeOrganizationStatusRequest(
    val status: OrganizationStatus,
    val reason: String = ""
)
