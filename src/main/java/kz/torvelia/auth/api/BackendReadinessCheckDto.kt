/*
 * One named readiness check: whether it is ready, plus an optional message.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class BackendReadinessCheckDto(
    val name: String,
    val ready: Boolean,
    val message: String = "",
)
