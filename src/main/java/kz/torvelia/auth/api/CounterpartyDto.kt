/*
 * A counterparty as decoded from JSON. Only id, organizationId, name and createdAt are required;
 * role defaults to SUPPLIER, and coordinates and businessType default to null.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class CounterpartyDto(
    val id: String,
    val organizationId: String,
    val name: String,
    val role: String = "SUPPLIER",
    val branchId: String = "",
    val assignedUserId: String = "",
    val businessType: BusinessType? = null,
    val binOrIin: String = "",
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    val mapUrl: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val isActive: Boolean = true,
    val createdAt: Long,
)
