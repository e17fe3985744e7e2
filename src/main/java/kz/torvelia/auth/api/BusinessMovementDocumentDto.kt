/*
 * Carries one movement document and its line items as a serializable data class.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding, but fields without defaults, such as id,
 * documentDate, amountTenge and createdAt, must be present.
 */
@Serializable
data class BusinessMovementDocumentDto(
    val id: String,
    val organizationId: String,
    val type: String,
    val number: String,
    val status: String,
    val warehouseId: String? = null,
    val warehouseName: String = "",
    val counterpartyId: String? = null,
    val counterpartyName: String = "",
    val documentDate: String,
    val amountTenge: Long,
    val comment: String = "",
    val items: List<MovementDocumentItemDto> = emptyList(),
    val createdAt: Long
)
