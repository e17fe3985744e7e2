/*
 * Serializable table payload: file name, format, content type, headers, and rows as
 * header-to-value maps.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * sourceRowNumbers defaults to empty, so input omitting it still deserializes.
 */
@Serializable
data class ImportCenterNormalizedTableDto(
    val fileName: String,
    val format: String,
    val contentType: String,
    val headers: List<String>,
    val rows: List<Map<String, String>>,
    val sourceRowNumbers: List<Int> = emptyList()
)
