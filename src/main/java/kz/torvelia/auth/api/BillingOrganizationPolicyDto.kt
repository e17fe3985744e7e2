/*
 * Serializable record of one organization's billing switch and daily tenge rate.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class BillingOrganizationPolicyDto(
    val organizationId: String,
    val enabled: Boolean,
    val dailyRateTenge: Long,
)
