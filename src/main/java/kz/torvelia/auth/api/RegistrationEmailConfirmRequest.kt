/*
 * Serializable request body carrying the resume token, code, phone and password together.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
class RegistrationEmailConfirmRequest(
    val resumeToken: String,
    val code: String,
    val phone: String,
    val password: String,
)
