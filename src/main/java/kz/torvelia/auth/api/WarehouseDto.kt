/*
 * Serializable warehouse record: the address, branch fields and flags have defaults, so payloads
 * may omit them, but createdAt is required.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class WarehouseDto(
    val id: String,
    val organizationId: String,
    val name: String,
    val address: String = "",
    val branchId: String = "",
    val branchName: String = "",
    val isDefault: Boolean = false,
    val isActive: Boolean = true,
    val createdAt: Long
)
