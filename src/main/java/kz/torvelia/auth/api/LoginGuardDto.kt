/*
 * Carries a kotlinx-serializable login-guard result, holding permission, block details, branch
 * time and clock values.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode as allowed, and nextAllowedAt and
 * deviceTimeSkewMillis become null.
 */
@Serializable
data class LoginGuardDto(
    val allowed: Boolean = true,
    val blockedReason: String = "",
    val errorCode: String = "",
    val branchTimeZoneId: String = "Asia/Almaty",
    val branchLocalTime: String = "",
    val nextAllowedAt: Long? = null,
    val safeMessage: String = "",
    val serverTimeMillis: Long = 0L,
    val deviceTimeSkewMillis: Long? = null
)
