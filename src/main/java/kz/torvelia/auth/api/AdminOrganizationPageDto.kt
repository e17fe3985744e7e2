package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/** A page of organizations with its paging info. */
@Serializable
data class AdminOrganizationPageDto(
    val organizations: List<OrganizationDto>,
    val totalCount: Int,
    val limit: Int,
    val offset: Int,
    val hasMore: Boolean = offset + organizations.size < totalCount,
    val generatedAt: Long
)
