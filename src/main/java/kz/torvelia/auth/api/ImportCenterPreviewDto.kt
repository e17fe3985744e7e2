/*
 * Holds a preview summary of an import file for one organization and entity type: row counts by
 * outcome plus the individual preview rows.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Only duplicateBatch has a default (false), so input may omit it when decoding; every other
 * property must be present.
 */
@Serializable
data class ImportCenterPreviewDto(
    val organizationId: String,
    val entityType: String,
    val fileName: String,
    val fingerprint: String,
    val totalRows: Int,
    val validRows: Int,
    val createRows: Int,
    val updateRows: Int,
    val skippedRows: Int,
    val errorRows: Int,
    val duplicateBatch: Boolean = false,
    val rows: List<ImportCenterPreviewRowDto>,
)
