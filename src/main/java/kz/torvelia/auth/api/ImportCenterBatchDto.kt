/*
 * Carries one import batch's summary through serialization: its owner, file, status, row counts by
 * outcome, rollback availability and timestamps.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding, so missing text fields become empty and
 * missing commit or rollback fields become null.
 */
@Serializable
data class ImportCenterBatchDto(
    val id: String,
    val organizationId: String,
    val organizationName: String = "",
    val entityType: String,
    val fileName: String,
    val fingerprint: String,
    val status: String,
    val totalRows: Int,
    val validRows: Int,
    val createdRows: Int,
    val updatedRows: Int,
    val skippedRows: Int,
    val failedRows: Int,
    val canRollback: Boolean,
    val createdBy: String = "",
    val failureCode: String = "",
    val failureSummary: String = "",
    val rolledBackBy: String? = null,
    val createdAt: Long,
    val committedAt: Long? = null,
    val rolledBackAt: Long? = null
)
