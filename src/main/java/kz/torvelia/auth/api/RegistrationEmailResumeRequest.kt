/*
 * Serializable request body carrying a resume token together with a phone number and password.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
class RegistrationEmailResumeRequest(
    val resumeToken: String,
    val phone: String,
    val password: String,
)
