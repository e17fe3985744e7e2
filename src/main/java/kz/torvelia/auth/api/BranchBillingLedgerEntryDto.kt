/*
 * One branch billing ledger entry: an operation's amount and the balance after it, in tenge.
 * Missing text fields decode as empty strings, while the ids, amounts and createdAt are required.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class BranchBillingLedgerEntryDto(
    val id: String,
    val organizationId: String,
    val branchId: String,
    val branchName: String = "",
    val employeeUserId: String = "",
    val operationType: String,
    val amountTenge: Long,
    val balanceAfterTenge: Long,
    val billingDate: String = "",
    val comment: String = "",
    val invoiceNumber: String = "",
    val idempotencyKey: String = "",
    val createdBy: String = "",
    val createdAt: Long,
)
