/*
 * Serializable item row: decoding requires productName and quantity, while any other omitted field
 * falls back to its default value.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class MovementDocumentItemDto(
    val id: String = "",
    val productId: String? = null,
    val productName: String,
    val quantity: Double,
    val priceTenge: Long = 0L,
    val amountTenge: Long = 0L,
    val comment: String = "",
)
