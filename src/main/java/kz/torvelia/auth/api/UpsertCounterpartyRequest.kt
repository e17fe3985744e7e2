/*
 * Holds one counterparty's details as a request body that kotlinx.serialization can read from and
 * write to JSON.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Only name must be present when decoding: missing keys take the defaults, so role becomes
 * SUPPLIER, text fields become empty, isActive becomes true, and id, businessType and coordinates
 * stay null.
 */
@Serializable
data class UpsertCounterpartyRequest(
    val id: String? = null,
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
)
