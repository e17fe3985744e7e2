/*
 * Body of an import preview: a normalized table plus a column mapping that is empty by default.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportCenterPreviewRequest(
    val organizationId: String,
    val entityType: String,
    val table: ImportCenterNormalizedTableDto,
    val columnMapping: Map<String, String> = emptyMap(),
)
