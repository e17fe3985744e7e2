/*
 * Serializable page of admin users, carrying paging position, filter options, counts and a
 * generation timestamp.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * When not supplied, hasMore and activeCount are computed from earlier fields; for example, offset
 * 20 with 10 users of 35 total gives hasMore true.
 */
@Serializable
data class AdminUserPageDto(
    val users: List<AdminUserDto>,
    val totalCount: Int,
    val limit: Int,
    val offset: Int,
    val hasMore: Boolean = offset + users.size < totalCount,
    val roleOptions: List<String> = emptyList(),
    val moduleOptions: List<BusinessModule> = emptyList(),
    val sharedPhoneAcrossOrganizationsCount: Int = 0,
    val activeCount: Int = users.count { it.user.isActive },
    val moduleCounts: Map<String, Int> = emptyMap(),
    val generatedAt: Long
)
