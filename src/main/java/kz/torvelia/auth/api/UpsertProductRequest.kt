/*
 * Describes a serializable request body for creating or updating a product, where every field
 * except name has a default.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * A body missing name fails to decode; omitted fields take their defaults, so id becomes null and
 * the text fields become empty strings.
 */
@Serializable
data class UpsertProductRequest(
    val id: String? = null,
    val sku: String = "",
    val barcode: String = "",
    val brand: String = "",
    val category: String = "",
    val packageName: String = "",
    val name: String,
    val unit: String = "шт",
    val quantityScale: Int = 0,
    val minStock: Double = 0.0,
    val defaultWarehouseId: String = "",
    val photoUrl: String = "",
    val purchasePriceTenge: Long = 0L,
    val salePriceTenge: Long = 0L,
    val isActive: Boolean = true
)
