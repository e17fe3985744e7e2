package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Holds the result of one billing charge run. Only ledgerEntry has a default of null, so decoding
 * accepts input without it, while every other field is required.
 */
@Serializable
data class BillingChargeRunResultDto(
    val organizationId: String,
    val branchId: String,
    val userId: String,
    val dryRun: Boolean,
    val executed: Boolean,
    val status: String,
    val reasonCode: String,
    val reason: String,
    val billingDate: String,
    val amountTenge: Long,
    val idempotencyKey: String,
    val ledgerEntry: BranchBillingLedgerEntryDto? = null
)
