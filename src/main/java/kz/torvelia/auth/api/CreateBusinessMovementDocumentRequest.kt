/*
 * Holds the request body for creating a movement document, serialized with kotlinx.serialization.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Only type is required; absent fields decode to their defaults, with status NEW.
 */
@Serializable
data class CreateBusinessMovementDocumentRequest(
    val type: String,
    val number: String = "",
    val status: String = "NEW",
    val warehouseId: String? = null,
    val warehouseName: String = "",
    val counterpartyId: String? = null,
    val counterpartyName: String = "",
    val documentDate: String = "",
    val comment: String = "",
    val items: List<MovementDocumentItemDto> = emptyList(),
)
