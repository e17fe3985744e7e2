/*
 * Serializable response whose only field is the boolean `changed` flag.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class CompleteTemporaryPasswordResult(
    val changed: Boolean,
)
