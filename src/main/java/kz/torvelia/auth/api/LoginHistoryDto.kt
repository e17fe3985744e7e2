package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * История логинов клиента.
 */
@Serializable
data class LoginHistoryDto(
    val id: String,
    val module: BusinessModule,
    val phone: String,
    val success: Boolean,
    val reason: String = "",
    val chargedTenge: Long,
    val createdAt: Long,
)
