/*
 * Decoded reply of the auth health check; a missing service or timestamp takes its default.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthHealthDto(
    val status: String,
    val service: String = "",
    val timestamp: Long = 0,
)
