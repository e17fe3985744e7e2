/*
 * Request body that sets an employee's role, permissions, active state and branch, warehouse,
 * outlet and delivery assignments.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Only role is required when decoding; an absent nullable list decodes as null, which stays
 * distinct from an empty list.
 */
@Serializable
data class UpdateEmployeeAccessRequest(
    val role: String,
    val position: String = "",
    val permissions: List<String> = emptyList(),
    val isActive: Boolean = true,
    val branchId: String = "",
    val departmentId: String = "",
    val branchIds: List<String>? = null,
    val warehouseIds: List<String>? = null,
    val assignedOutletIds: List<String>? = null,
    val assignedDeliveryIds: List<String>? = null
)
