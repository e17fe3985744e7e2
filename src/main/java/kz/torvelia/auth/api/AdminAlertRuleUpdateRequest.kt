/*
 * Serializable request payload for an alert rule's new settings; destination may be omitted when
 * decoding.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminAlertRuleUpdateRequest(
    val code: String,
    val enabled: Boolean,
    val threshold: Int,
    val windowMinutes: Int,
    val cooldownMinutes: Int,
    val channel: String,
    val destination: String = "",
)
