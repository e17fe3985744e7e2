/*
 * Role request body decoded with kotlinx.serialization, where omitted fields fall back to the
 * defaults below.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Title has no default, so input without it fails to decode; rank defaults to 100.
 */
@Serializable
data class UpsertRoleRequest(
    val id: String? = null,
    val key: String = "",
    val title: String,
    val module: BusinessModule? = null,
    val description: String = "",
    val permissions: List<String> = emptyList(),
    val isMobileOnly: Boolean = false,
    val rank: Int = 100,
)
