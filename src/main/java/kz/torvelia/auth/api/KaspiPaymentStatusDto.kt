/*
 * Serializable payment status record; paid and message take defaults when missing.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class KaspiPaymentStatusDto(
    val paymentId: String,
    val status: String,
    val paid: Boolean = false,
    val message: String = ""
)
