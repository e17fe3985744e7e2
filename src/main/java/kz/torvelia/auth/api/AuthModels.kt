/*
 * Turns a session into an access context. Token, expiry, access version and support fields come
 * from the session itself, while the rest come from its organization and user objects.
 */
package kz.torvelia.auth.api

/**
 * Each field is copied as it is, with no checks or derived values; note that organizationStatus
 * takes organization.status.
 */
fun SessionDto.toAccessContext(): OptioAccessContext =
    OptioAccessContext(
        token = token,
        module = organization.module,
        organizationId = organization.id,
        organizationName = organization.name,
        businessType = organization.businessType,
        organizationStatus = organization.status,
        balanceTenge = organization.balanceTenge,
        userId = user.id,
        userFullName = user.fullName,
        userRole = user.role,
        userPosition = user.position,
        permissions = user.permissions,
        userKind = user.kind,
        expiresAt = expiresAt,
        accessVersion = accessVersion,
        readOnlySupport = readOnlySupport,
        supportReason = supportReason,
        balanceVisible = organization.balanceVisible,
    )
