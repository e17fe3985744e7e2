/*
 * Holds a login request's phone, password and optional device and organization details, serialized
 * by kotlinx.serialization.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * On decoding, absent optional keys take the defaults below, so only phone and password must be
 * present.
 */
@Serializable
data class LoginRequest(
    val phone: String,
    val password: String,
    val organizationId: String? = null,
    val chargedTenge: Long = 150,
    val expiresInDays: Int? = null,
    val enforceTwoFactor: Boolean = false,
    val platform: String = "",
    val deviceId: String = "",
    val deviceLabel: String = "",
    val activeBranchId: String = "",
    val deviceTimeMillis: Long? = null,
)
