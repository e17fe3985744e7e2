/*
 * Serializable snapshot of connection counts; any field missing from the input decodes as zero.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class BackendConnectionPoolDto(
    val maximum: Int = 0,
    val active: Int = 0,
    val idle: Int = 0,
    val pending: Int = 0,
)
