/*
 * Serializable support-action request where reason and idempotencyKey are required and
 * durationMinutes falls back to 15 when omitted.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminUserSupportActionRequest(
    val action: String,
    val reason: String,
    val durationMinutes: Int = 15,
    val idempotencyKey: String,
    val sessionId: String = "",
)
