/*
 * Carries one organization's billing diagnostics snapshot, combining runtime config, policy,
 * per-branch results and unassigned employees.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from decoded input, which then takes these defaults.
 */
@Serializable
data class BillingDiagnosticsDto(
    val organizationId: String,
    val generatedAt: Long,
    val triggerMode: String = "ON_LOGIN_OR_BRANCH_SWITCH",
    val runtime: BillingRuntimeConfigDto,
    val policy: BillingOrganizationPolicyDto,
    val branches: List<BillingBranchDiagnosticDto>,
    val unassignedEmployees: List<BillingEmployeeDiagnosticDto> = emptyList()
)
