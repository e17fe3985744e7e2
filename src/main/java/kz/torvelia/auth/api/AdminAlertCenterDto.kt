/*
 * Serializable snapshot of alert rules and events, with channel configuration flags and a
 * generation timestamp.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * The defaulted fields let payloads without email or unread data still decode.
 */
@Serializable
data class AdminAlertCenterDto(
    val rules: List<AdminAlertRuleDto>,
    val events: List<AdminAlertEventDto>,
    val telegramConfigured: Boolean,
    val webhookConfigured: Boolean,
    val generatedAt: Long,
    val emailConfigured: Boolean = false,
    val emailRecipientMasked: String = "",
    val unreadCount: Int = 0
)
