/*
 * Serializable request body with a single required Long, dailyRateTenge, and no other fields.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateOrganizationDailyRateRequest(
    val dailyRateTenge: Long,
)
