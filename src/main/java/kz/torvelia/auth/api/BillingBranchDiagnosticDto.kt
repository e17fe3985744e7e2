/*
 * Serializable billing snapshot for one branch: its account, today's charged and pending counts,
 * charge timing, status with reasons, and per-employee details.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding JSON and fall back to null or an empty list.
 */
@Serializable
data class BillingBranchDiagnosticDto(
    val account: BranchBillingAccountDto,
    val runtimeAllowed: Boolean,
    val billableEmployees: Int,
    val chargedToday: Int,
    val pendingToday: Int,
    val lastChargeAt: Long? = null,
    val nextEligibleAt: Long? = null,
    val status: String,
    val reasons: List<String> = emptyList(),
    val employees: List<BillingEmployeeDiagnosticDto> = emptyList()
)
