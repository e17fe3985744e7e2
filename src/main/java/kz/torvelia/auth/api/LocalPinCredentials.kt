/*
 * Holds a locally stored PIN with its failed-attempt count and lock-until time.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class LocalPinCredentials(
    val phone: String,
    val organizationId: String = "",
    val pin: String,
    val failedAttempts: Int = 0,
    val lockedUntil: Long = 0,
)
