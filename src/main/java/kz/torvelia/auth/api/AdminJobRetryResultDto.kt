/*
 * Serializable retry outcome pairing an acceptance flag, status and message with an idempotency
 * key.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminJobRetryResultDto(
    val accepted: Boolean,
    val status: String,
    val message: String,
    val idempotencyKey: String
)
