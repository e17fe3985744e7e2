/*
 * Serializable audit log page: the entries plus total, limit, offset and generation time.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminAuditLogPageDto(
    val entries: List<AdminAuditLogEntryDto>,
    val total: Int,
    val limit: Int,
    val offset: Int,
    val generatedAt: Long,
)
