/*
 * Serializable record describing one employee's billing diagnostic outcome, with optional charge
 * timestamps.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Both timestamps default to null, so decoded input may omit them.
 */
@Serializable
data class BillingEmployeeDiagnosticDto(
    val userId: String,
    val fullName: String,
    val branchId: String,
    val status: String,
    val reasonCode: String,
    val reason: String,
    val billingDate: String,
    val lastChargeAt: Long? = null,
    val nextEligibleAt: Long? = null,
)
