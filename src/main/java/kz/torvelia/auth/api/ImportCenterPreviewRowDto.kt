/*
 * Serializable per-row preview carrying the row number, action, natural key, normalized field
 * values, and errors (empty when omitted).
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportCenterPreviewRowDto(
    val rowNumber: Int,
    val action: String,
    val naturalKey: String,
    val normalized: Map<String, String>,
    val errors: List<String> = emptyList()
)
