/*
 * Serializable request carrying an amount, receipt title and cashier name, with optional
 * externalId and comment.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateKaspiQrRequest(
    val amountTenge: Long,
    val receiptTitle: String,
    val cashierName: String,
    val externalId: String = "",
    val comment: String = ""
)
