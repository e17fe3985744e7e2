/*
 * Serializable department payload where only name is required; missing fields take their defaults.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class UpsertDepartmentRequest(
    val id: String? = null,
    val branchId: String = "",
    val name: String,
    val managerUserId: String = "",
    val isActive: Boolean = true
)
