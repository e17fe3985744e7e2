/*
 * Carries one audit log entry as a serializable value, with optional fields defaulting to empty
 * strings, empty maps or a SUCCESS result.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * When decoding, missing keys take these defaults, so only id, organizationId, organizationName,
 * action, entityType and createdAt must be present.
 */
@Serializable
data class AdminAuditLogEntryDto(
    val id: String,
    val organizationId: String,
    val organizationName: String,
    val branchId: String = "",
    val branchName: String = "",
    val userId: String = "",
    val actorName: String = "Системное действие",
    val action: String,
    val entityType: String,
    val entityId: String = "",
    val entityLabel: String = "",
    val oldValues: Map<String, String> = emptyMap(),
    val newValues: Map<String, String> = emptyMap(),
    val metadata: Map<String, String> = emptyMap(),
    val requestId: String = "",
    val result: String = "SUCCESS",
    val createdAt: Long,
)
