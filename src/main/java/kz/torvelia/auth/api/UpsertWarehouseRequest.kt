/*
 * Serializable warehouse request where only name is required; omitted fields default, with id null
 * and isActive true.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class UpsertWarehouseRequest(
    val id: String? = null,
    val name: String,
    val address: String = "",
    val branchId: String = "",
    val isDefault: Boolean = false,
    val isActive: Boolean = true,
)
