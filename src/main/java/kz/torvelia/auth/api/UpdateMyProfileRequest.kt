/*
 * Serializable profile update body in which only fullName is required, while the other fields
 * default to empty strings or RU.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMyProfileRequest(
    val fullName: String,
    val email: String = "",
    val avatarId: String = "",
    val birthDate: String = "",
    val preferredLanguage: String = "RU",
)
