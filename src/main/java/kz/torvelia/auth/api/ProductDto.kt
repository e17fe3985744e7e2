package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/** Wire-формат товара в API. */
@Serializable
data class ProductDto(
    val id: String,
    val organizationId: String,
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
    val defaultWarehouseName: String = "",
    val photoUrl: String = "",
    val purchasePriceTenge: Long = 0L,
    val salePriceTenge: Long = 0L,
    val isActive: Boolean = true,
    val createdAt: Long,
)
