/*
 * Serializable envelope holding a single session, encoded as a nested object under the key
 * session.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val session: SessionDto,
)
