/*
 * Serializable record tying an organization, its module and business type to a user id and role.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Position and branch fields default to empty strings, so input that omits them still
 * deserializes.
 */
@Serializable
data class LoginOrganizationOptionDto(
    val organizationId: String,
    val organizationName: String,
    val module: BusinessModule,
    val businessType: BusinessType,
    val userId: String,
    val role: String,
    val position: String = "",
    val branchId: String = "",
    val branchName: String = ""
)
