/*
 * Serializable admin request to retry one organization's job; branch, user and billing date may be
 * omitted in input and then become empty strings.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminJobRetryRequest(
    val organizationId: String,
    val jobType: String,
    val jobId: String,
    val idempotencyKey: String,
    val branchId: String = "",
    val userId: String = "",
    val billingDate: String = ""
)
