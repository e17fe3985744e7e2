/*
 * Serializable catalog of import templates; the defaults advertise four input formats and a
 * 5000-row limit.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportCenterCatalogDto(
    val templates: List<ImportCenterTemplateDto>,
    val supportedFormats: List<String> = listOf("CSV", "TSV", "XLSX", "EXCEL_PASTE"),
    val maxRows: Int = 5000,
)
