/*
 * Serializable record of whether one module is enabled for an organization; description defaults
 * to empty when omitted.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationModuleDto(
    val id: String,
    val organizationId: String,
    val code: String,
    val title: String,
    val description: String = "",
    val enabled: Boolean,
    val updatedAt: Long,
)
