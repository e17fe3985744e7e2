/*
 * Holds a serializable request payload describing one provider credential and its settings.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Only provider and title are required when decoding; omitted fields take the defaults below.
 */
@Serializable
data class UpsertIntegrationCredentialRequest(
    val provider: String,
    val title: String,
    val token: String = "",
    val merchantId: String = "",
    val webhookUrl: String = "",
    val dailyLimitTenge: Long = 0,
    val enabled: Boolean = false,
    val allowedRoles: List<String> = emptyList(),
)
