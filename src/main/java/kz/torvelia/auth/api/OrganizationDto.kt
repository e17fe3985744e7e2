/*
 * Holds one organization's identity, contact details, status, counts and tenge balances as a
 * serializable data class.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input and take those values; the others are
 * required, so decoding fails without them.
 */
@Serializable
data class OrganizationDto(
    val id: String,
    val module: BusinessModule,
    val businessType: BusinessType,
    val binOrIin: String,
    val name: String,
    val phone: String,
    val email: String = "",
    val balanceTenge: Long,
    val status: OrganizationStatus,
    val createdAt: Long,
    val blockedReason: String = "",
    val branchCount: Int = 0,
    val employeeCount: Int = 0,
    val branchBillingBalanceTenge: Long = 0,
    val legacyUnallocatedBalanceTenge: Long = 0,
    val balanceVisible: Boolean = true,
)
