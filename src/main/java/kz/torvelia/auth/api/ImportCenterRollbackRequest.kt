/*
 * Serializable payload carrying one required confirmation string, which has no default value.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportCenterRollbackRequest(
    val confirmation: String
)
