/*
 * Serializable error payload with a required error message and an optional code that defaults to
 * null.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val error: String,
    val code: String? = null
)
