/*
 * Describes one importable entity type with its title, description, required, optional and
 * natural-key field names, and aliases.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Serialized input may omit aliases, and decoding then gives an empty map.
 */
@Serializable
data class ImportCenterTemplateDto(
    val entityType: String,
    val title: String,
    val description: String,
    val requiredFields: List<String>,
    val optionalFields: List<String>,
    val naturalKeyFields: List<String>,
    val aliases: Map<String, List<String>> = emptyMap(),
)
