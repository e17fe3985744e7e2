/*
 * Serializable visit record in which id, organizationId, employeeUserId, planDate and createdAt
 * are required, so decoding fails without them, while absent fields with defaults take those
 * defaults.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Coordinates and start and end times default to null, status to PLANNED and orderAmountTenge to
 * 0.
 */
@Serializable
data class VisitDto(
    val id: String,
    val organizationId: String,
    val employeeUserId: String,
    val employeeName: String = "",
    val counterpartyId: String = "",
    val counterpartyName: String = "",
    val planDate: String,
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
    val createdAt: Long,
)
