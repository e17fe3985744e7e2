/*
 * Holds one QR payment record that kotlinx.serialization encodes and decodes.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Absent fields take their defaults, so a missing amountMatchesReceipt reads as true and provider
 * as kaspi_pay.
 */
@Serializable
data class KaspiQrPaymentDto(
    val paymentId: String,
    val qrPayload: String,
    val amountTenge: Long,
    val status: String,
    val provider: String = "kaspi_pay",
    val expiresAt: Long? = null,
    val sandbox: Boolean = false,
    val message: String = "",
    /**
     * Сумма, зашитая в [qrPayload], в тенге. null = бэк не сообщил.
     */
    val qrAmountTenge: Long? = null,
    val amountMatchesReceipt: Boolean = true,
)
