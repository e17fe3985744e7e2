/*
 * Supports email registration with two helpers. One converts a resend deadline into whole seconds
 * left for display. The other copies a registration session's organization, user, token and expiry
 * fields into saved login credentials.
 */
package kz.torvelia.auth.register.viewmodel

import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SessionDto

/**
 * One minute, in milliseconds.
 */
internal const val EMAIL_RESEND_COOLDOWN_MILLIS = 60_000L

/**
 * Returns the seconds until availableAtMillis, rounded up so a partial second still counts, or 0
 * when no time is set or it has passed.
 */
internal fun registrationResendRemainingSeconds(
    availableAtMillis: Long?,
    nowMillis: Long,
): Long {
    if (availableAtMillis == null) return 0L
    val remaining = availableAtMillis - nowMillis
    // Adding 999 before integer division rounds up. For example, 1500 ms left gives 2499 / 1000 =
    // 2, and exactly 1000 ms gives 1.
    return if (remaining <= 0L) 0L else (remaining + 999L) / 1000L
}

/** Builds saved login credentials from a registration session, with an empty password. */
internal fun SessionDto.registrationCredentials(): SavedLoginCredentials =
    SavedLoginCredentials(
        module = organization.module,
        phone = user.phone,
        password = "",
        organizationId = organization.id,
        organizationName = organization.name,
        businessType = organization.businessType,
        organizationStatus = organization.status,
        balanceTenge = organization.balanceTenge,
        binOrIin = organization.binOrIin,
        userId = user.id,
        userFullName = user.fullName,
        role = user.role,
        position = user.position,
        permissions = user.permissions,
        userKind = user.kind,
        branchId = user.branchId,
        branchName = user.branchName,
        email = user.email,
        avatarId = user.avatarId,
        avatarUrl = user.avatarUrl,
        birthDate = user.birthDate,
        accessVersion = user.accessVersion,
        sessionToken = token,
        sessionExpiresAt = expiresAt,
        balanceVisible = organization.balanceVisible,
    )
