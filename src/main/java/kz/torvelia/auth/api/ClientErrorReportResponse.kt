/*
 * Kotlinx-serializable record pairing an accepted flag with request and error ID strings.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class ClientErrorReportResponse(
    val accepted: Boolean,
    val requestId: String,
    val errorId: String
)
