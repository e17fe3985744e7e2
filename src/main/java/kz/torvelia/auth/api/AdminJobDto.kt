/*
 * Carries one organization's background job for admin views as a serializable record: identity,
 * status, retry attempts, dead-letter and retry flags, and optional branch, user and billing
 * context.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent from the input, but id, names, type, title,
 * status, createdAt and updatedAt must be present.
 */
@Serializable
data class AdminJobDto(
    val id: String,
    val organizationId: String,
    val organizationName: String,
    val type: String,
    val title: String,
    val status: String,
    val reason: String = "",
    val attempt: Int = 0,
    val maxAttempts: Int = 0,
    val deadLetter: Boolean = false,
    val retryable: Boolean = false,
    val retryIdempotencyKey: String = "",
    val branchId: String = "",
    val userId: String = "",
    val billingDate: String = "",
    val createdAt: Long,
    val updatedAt: Long,
)
