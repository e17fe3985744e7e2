/*
 * Serializable record of one audit entry: a user's action on an entity.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Entity ID, label and metadata default to empty, so decoded input may omit them.
 */
@Serializable
data class AuditLogDto(
    val id: String,
    val organizationId: String,
    val userId: String,
    val action: String,
    val entityType: String,
    val entityId: String = "",
    val entityLabel: String = "",
    val metadata: Map<String, String> = emptyMap(),
    val createdAt: Long,
)
