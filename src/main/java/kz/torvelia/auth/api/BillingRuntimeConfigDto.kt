/*
 * Serializable snapshot of billing's runtime switch, global-flag status and allowlists; omitted
 * allowlists decode as empty lists.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class BillingRuntimeConfigDto(
    val enabled: Boolean,
    val globalFlagConfigured: Boolean,
    val organizationAllowlist: List<String> = emptyList(),
    val branchAllowlist: List<String> = emptyList(),
)
