/*
 * Serializable role preset with a key, a title, an optional business module, permission names and
 * a description.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class RolePresetDto(
    val key: String,
    val title: String,
    val module: BusinessModule? = null,
    val permissions: List<String>,
    val description: String = "",
)
