package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Роль — набор прав.
 */
@Serializable
data class RoleDto(
    val id: String,                                          // internal ID
    val key: String,                                         // уникальный ключ роли
    val title: String,
    val module: BusinessModule? = null,                      // к какому модулю привязана
    val description: String = "",
    val permissions: List<String> = emptyList(),             // список кодов прав
    val isSystem: Boolean = false,
    val isMobileOnly: Boolean = false,
    val rank: Int = 100,
    val createdAt: Long = 0L,
)
