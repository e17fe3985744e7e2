/*
 * Serializable summary of one employee's route counts, with visits decoding as an empty list when
 * absent.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeRouteSummaryDto(
    val employeeUserId: String,
    val employeeName: String,
    val planCount: Int,
    val factCount: Int,
    val skippedCount: Int,
    val orderedTenge: Long,
    val visits: List<VisitDto> = emptyList(),
)
