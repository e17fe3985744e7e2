/*
 * Serializable record describing an organization's integration credential, exposing only a masked
 * token.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * When decoding, fields without defaults, including updatedAt, are required, while any missing
 * defaulted field takes its stated default.
 */
@Serializable
data class IntegrationCredentialDto(
    val id: String,
    val organizationId: String,
    val provider: String,
    val title: String,
    val tokenMasked: String,
    val merchantId: String = "",
    val webhookUrl: String = "",
    val dailyLimitTenge: Long = 0L,
    val enabled: Boolean = false,
    val allowedRoles: List<String> = emptyList(),
    val updatedAt: Long,
)
