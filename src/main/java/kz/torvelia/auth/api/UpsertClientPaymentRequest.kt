/*
 * Holds one client payment as a kotlinx-serialization body; only amountTenge has no default, so
 * decoding fails without it.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * A missing id decodes as null, while missing text fields decode as empty strings.
 */
@Serializable
data class UpsertClientPaymentRequest(
    val id: String? = null,
    val counterpartyId: String = "",
    val counterpartyName: String = "",
    val paymentNumber: String = "",
    val paymentDate: String = "",
    val amountTenge: Long,
    val paymentMethod: String = "CASH",
    val status: String = "ACCEPTED",
    val externalProvider: String = "",
    val externalId: String = "",
    val comment: String = "",
)
