/*
 * Serializable summary counting seeded demo records per entity kind, plus a message.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Decoded input missing movementDocuments or message gets their defaults.
 */
@Serializable
data class DemoSeedSummaryDto(
    val organizations: Int,
    val branches: Int,
    val employees: Int,
    val counterparties: Int,
    val products: Int,
    val movementDocuments: Int = 0,
    val message: String = "",
)
