/*
 * Serializable request body holding one required Long field, dailyRateTenge, and nothing else.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateBranchDailyRateRequest(
    val dailyRateTenge: Long,
)
