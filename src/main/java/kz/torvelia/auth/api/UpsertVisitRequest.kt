/*
 * Carries one visit's fields as a kotlinx.serialization body. Every property has a default, so
 * JSON that omits any key still decodes, with status falling back to "PLANNED".
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Default-valued properties are left out when encoding unless the Json instance enables
 * encodeDefaults.
 */
@Serializable
data class UpsertVisitRequest(
    val id: String? = null,
    val employeeUserId: String = "",
    val counterpartyId: String = "",
    val counterpartyName: String = "",
    val planDate: String = "",
    val status: String = "PLANNED",
    val skipReason: String = "",
    val photoUrl: String = "",
    val comment: String = "",
    val startLatitude: Double? = null,
    val startLongitude: Double? = null,
    val endLatitude: Double? = null,
    val endLongitude: Double? = null,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val orderAmountTenge: Long = 0,
)
