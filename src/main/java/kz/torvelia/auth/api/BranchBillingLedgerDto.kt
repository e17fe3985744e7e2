/*
 * Serializable ledger of one organization's branch, with top-up and charge totals in tenge plus
 * its entries.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class BranchBillingLedgerDto(
    val organizationId: String,
    val branchId: String = "",
    val totalTopUpTenge: Long,
    val totalChargedTenge: Long,
    val entries: List<BranchBillingLedgerEntryDto>,
)
