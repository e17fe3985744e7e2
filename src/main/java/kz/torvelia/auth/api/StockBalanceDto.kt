/*
 * Holds one product's stock quantity and tenge prices at one warehouse as a serializable record.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding; the others must be present.
 */
@Serializable
data class StockBalanceDto(
    val warehouseId: String,
    val warehouseName: String,
    val productId: String,
    val sku: String = "",
    val barcode: String = "",
    val productName: String,
    val unit: String = "шт",
    val quantity: Double,
    val purchasePriceTenge: Long = 0,
    val salePriceTenge: Long = 0,
    val updatedAt: Long,
)
