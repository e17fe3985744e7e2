/*
 * Serializable job-center snapshot with its jobs and running, failed and dead-letter counts;
 * blockedCount decodes as 0 when absent from the input.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminJobCenterDto(
    val generatedAt: Long,
    val runningCount: Int,
    val failedCount: Int,
    val deadLetterCount: Int,
    val jobs: List<AdminJobDto>,
    val blockedCount: Int = 0,
)
