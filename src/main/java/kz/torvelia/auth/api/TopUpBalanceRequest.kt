/*
 * Serializable top-up request; only amountTenge is required, while the four string fields are
 * optional when decoding.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class TopUpBalanceRequest(
    val amountTenge: Long,
    val comment: String = "",
    val branchId: String = "",
    val invoiceNumber: String = "",
    val idempotencyKey: String = "",
)
