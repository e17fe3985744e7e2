/*
 * Carries one customer's sales, payments, debt, visits and risk label as a plain serializable
 * value.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, and the last sale and payment times stay
 * null when absent.
 */
@Serializable
data class CustomerActivityDto(
    val customerId: String,
    val customerName: String,
    val branchName: String = "",
    val assignedUserName: String = "",
    val receiptCount: Int,
    val totalSalesTenge: Long,
    val paymentCount: Int = 0,
    val totalPaidTenge: Long = 0L,
    val outstandingDebtTenge: Long = 0L,
    val lastSaleAt: Long? = null,
    val lastPaymentAt: Long? = null,
    val openVisits: Int,
    val skippedVisits: Int,
    val riskLabel: String,
    val overdueDebt: Boolean = false
)
