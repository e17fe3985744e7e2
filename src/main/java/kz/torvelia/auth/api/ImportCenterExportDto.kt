/*
 * Describes an exported import-center file as serializable text with its name, type and row count.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be omitted when decoding.
 */
@Serializable
data class ImportCenterExportDto(
    val entityType: String,
    val fileName: String,
    val contentType: String = "text/csv",
    val content: String,
    val rowCount: Int,
    val templateOnly: Boolean = false
)
