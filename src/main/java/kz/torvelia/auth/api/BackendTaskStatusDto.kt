/*
 * Carries one named task's status text, per-state counts, optional last-activity time and message
 * for kotlinx.serialization.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoded payloads omit counts, lastActivityAt and message; only name and status are
 * required.
 */
@Serializable
data class BackendTaskStatusDto(
    val name: String,
    val status: String,
    val queued: Int = 0,
    val running: Int = 0,
    val failed: Int = 0,
    val succeeded: Int = 0,
    val lastActivityAt: Long? = null,
    val message: String = "",
)
