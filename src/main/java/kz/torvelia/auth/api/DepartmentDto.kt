package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

// ── Подразделения ──────────────────────────────────────────────────────────────

@Serializable
data class DepartmentDto(
    val id: String,
    val organizationId: String,
    val branchId: String = "",
    val branchName: String = "",
    val name: String,
    val managerUserId: String = "",
    val managerName: String = "",
    val employeeCount: Int = 0,
    val isActive: Boolean = true,
    val createdAt: Long
)
