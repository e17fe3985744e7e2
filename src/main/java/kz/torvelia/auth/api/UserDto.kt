package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Публичное представление пользователя.
 */
@Serializable
data class UserDto(
    val id: String,
    val organizationId: String,
    val kind: UserKind,
    val role: String,
    val position: String = "",
    val permissions: List<String> = emptyList(),
    val isActive: Boolean = true,
    val branchId: String = "",
    val branchName: String = "",
    val departmentId: String = "",
    val departmentName: String = "",
    val fullName: String,
    val phone: String,
    val email: String = "",
    val avatarId: String = "",
    val avatarUrl: String = "",
    val birthDate: String = "",           // "" — не задан
    val preferredLanguage: String = "RU",
    val createdAt: Long,
    val lastLoginAt: Long? = null,

    val branchIds: List<String> = emptyList(),
    val warehouseIds: List<String> = emptyList(),
    val assignedOutletIds: List<String> = emptyList(),
    val assignedDeliveryIds: List<String> = emptyList(),
    val accessVersion: Long = 0
)
