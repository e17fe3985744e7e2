package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Счет филиала в организации.
 * Баланс считается в целых тенге.
 */
@Serializable
data class BranchBillingAccountDto(
    val id: String,
    val organizationId: String,
    val branchId: String,
    val branchName: String,
    val currency: String = "KZT",
    val balanceTenge: Long,
    val dailyRateTenge: Long,
    val timeZoneId: String,
    val isActive: Boolean = true,
    val updatedAt: Long,
)
