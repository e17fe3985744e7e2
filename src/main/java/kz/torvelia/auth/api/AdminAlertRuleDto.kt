/*
 * Holds one alert rule's settings and current state as an immutable record that
 * kotlinx.serialization can encode and decode.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * The last three properties have defaults, so input lacking them decodes to 0, 0 and false.
 */
@Serializable
data class AdminAlertRuleDto(
    val code: String,
    val title: String,
    val enabled: Boolean,
    val threshold: Int,
    val windowMinutes: Int,
    val cooldownMinutes: Int,
    val channel: String,
    val destinationConfigured: Boolean,
    val status: String,
    val currentValue: Int = 0,
    val lastTriggeredAt: Long = 0,
    val externalMonitorRequired: Boolean = false,
)
