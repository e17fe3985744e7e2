/*
 * Serializable company snapshot grouping the organization with its branches, departments,
 * employees, warehouses, tariff, integrations and limits.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Decoding fills absent fields with these defaults; balanceTenge copies organization.balanceTenge,
 * which works only while organization is declared before it.
 */
@Serializable
data class CompanyProfileDto(
    val organization: OrganizationDto,
    val branches: List<BranchDto> = emptyList(),
    val departments: List<DepartmentDto> = emptyList(),
    val employees: List<UserDto> = emptyList(),
    val warehouses: List<WarehouseDto> = emptyList(),
    val tariffName: String = "Demo",
    val balanceTenge: Long = organization.balanceTenge,
    val activeIntegrations: List<String> = emptyList(),
    val limits: Map<String, Int> = emptyMap()
)
