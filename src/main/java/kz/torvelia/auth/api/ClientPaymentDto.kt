package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Платёж клиента.
 */
@Serializable
data class ClientPaymentDto(
    val id: String,
    val organizationId: String,
    val counterpartyId: String = "",
    val counterpartyName: String = "",
    /** Номер платёжки. */
    val paymentNumber: String = "",
    /** Дата оплаты. */
    val paymentDate: String = "",
    /** Сумма в тенге. */
    val amountTenge: Long,
    val paymentMethod: String = "CASH",
    val status: String = "ACCEPTED",
    val externalProvider: String = "",
    val externalId: String = "",
    val comment: String = "",
    val createdAt: Long
)
