/*
 * Serializable charge-run parameters; a payload that omits dryRun decodes with dryRun set to true.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class BillingChargeRunRequest(
    val branchId: String,
    val userId: String,
    val dryRun: Boolean = true,
    val idempotencyKey: String
)
