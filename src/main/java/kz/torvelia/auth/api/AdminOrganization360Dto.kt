/*
 * Gathers an organization's branches, warehouses, users, modules, billing, ledger, imports,
 * integrations, jobs and audit log into one serializable snapshot.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * The organization, billing, ledger and generatedAt fields have no defaults, so decoding fails
 * when any is missing; absent list fields decode as empty lists.
 */
@Serializable
data class AdminOrganization360Dto(
    val organization: OrganizationDto,
    val branches: List<BranchDto> = emptyList(),
    val warehouses: List<WarehouseDto> = emptyList(),
    val users: List<UserDto> = emptyList(),
    val activeModules: List<OrganizationModuleDto> = emptyList(),
    val billing: BillingDiagnosticsDto,
    val ledger: BranchBillingLedgerDto,
    val imports: List<ImportCenterBatchDto> = emptyList(),
    val integrations: List<IntegrationCredentialDto> = emptyList(),
    val jobs: List<AdminJobDto> = emptyList(),
    val auditLog: List<AuditLogDto> = emptyList(),
    val generatedAt: Long
)
