/*
 * Serializable record of a triggered admin alert with its rule, severity, text, status and
 * timestamps.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input; 0L and empty strings are then used.
 */
@Serializable
data class AdminAlertEventDto(
    val id: String,
    val ruleCode: String,
    val severity: String,
    val title: String,
    val message: String,
    val status: String,
    val triggeredAt: Long,
    val deliveredAt: Long = 0L,
    val deliveryError: String = "",
    val acknowledgedAt: Long = 0L,
    val acknowledgedBy: String = "",
)
