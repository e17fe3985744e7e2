/*
 * Pure helpers that derive new saved-login and PIN states, reaching storage only through lambdas
 * the caller passes in. A record is refreshed from a fetched user, stripped of its password or
 * session, or merged with an older stored account. A PIN check returns the updated PIN state
 * together with its verdict, and the caller persists that state.
 */
package kz.torvelia.auth.api

internal fun SavedLoginCredentials.withRefreshedUser(user: UserDto): SavedLoginCredentials {
    // Throws IllegalArgumentException when the fetched user is inactive or has another id or
    // organization, so a refresh never rebinds a record to a different account.
    require(user.id == userId && user.organizationId == organizationId && user.isActive) {
        "Saved session user does not match the stored account"
    }
    // For retail outlets a cached balance is only kept while the user's access profile is unchanged.
    val accessIdentityChanged = module == BusinessModule.RETAIL_OUTLET && (
        user.kind != userKind || user.role != role || user.position != position ||
            user.permissions.toSet() != permissions.toSet() || user.branchId != branchId ||
            user.accessVersion != accessVersion
    )
    // Permissions are compared as sets, so a reordering alone is not a change. Example: a retail
    // outlet record with a visible balance whose role changed gets balanceTenge 0 and
    // balanceVisible false, while other modules keep a visible balance.
    val preserveBalance = balanceVisible && !accessIdentityChanged
    return copy(
        fullName = user.fullName,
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
        preferredLanguage = user.preferredLanguage,
        accessVersion = user.accessVersion,
        balanceTenge = if (preserveBalance) balanceTenge else 0L,
        balanceVisible = preserveBalance
    )
}

/**
 * Once the token is blank, invalidateSavedSession returns false for this record, and the session
 * cannot be restored without a new login.
 */
internal fun SavedLoginCredentials.withoutRestorableSession(): SavedLoginCredentials = copy(
    sessionToken = "",
    sessionExpiresAtMs = 0L
)

// Drops the password and never lets an older stored account downgrade onboarding or biometric consent state.
internal fun sanitizeSavedLogin(
    credentials: SavedLoginCredentials,
    previousAccount: SavedLoginCredentials?
): SavedLoginCredentials = credentials.copy(
        password = "",
        permissionOnboardingVersion = maxOf(
            credentials.permissionOnboardingVersion,
            previousAccount?.permissionOnboardingVersion ?: 0
        ),
        biometricUnlockEnabled = if (credentials.biometricConsentVersion >= (previousAccount?.biometricConsentVersion ?: 0)) {
            credentials.biometricUnlockEnabled
        } else {
            // Example: an incoming consent version of 1 against a stored 2 with unlock enabled
            // takes the stored true, and the version below becomes 2.
            previousAccount?.biometricUnlockEnabled ?: false
        },
        biometricConsentVersion = maxOf(
            credentials.biometricConsentVersion,
            previousAccount?.biometricConsentVersion ?: 0
        )
)

internal fun pinRequiresUnlock(read: () -> LocalPinCredentials?): Boolean = try {
    // A failed read counts as needing unlock, so an unreadable store still asks for the PIN.
    !read()?.pin.isNullOrBlank()
} catch (e: Exception) {
    true
}

internal fun checkLocalPin(
    saved: LocalPinCredentials,
    candidate: String,
    now: Long
): Pair<LocalPinCredentials, PinCheck> {
    if (saved.lockedUntil > now) return saved to PinCheck.LOCKED
    // Only four to six ASCII digits can match, so any other input counts as a failed attempt.
    val matches = candidate.length in 4..6 && candidate.all { it in '0'..'9' } && candidate == saved.pin
    return if (matches) {
        saved.copy(failedAttempts = 0, lockedUntil = 0L) to PinCheck.ACCEPTED
    } else {
        // A lock that has already expired restarts the attempt counter.
        val attempts = (if (saved.lockedUntil > 0) 0 else saved.failedAttempts) + 1
        // Example: four earlier failures plus this one give 5, which sets lockedUntil to now plus
        // 300000 ms and returns LOCKED.
        val locked = attempts >= 5
        saved.copy(
            failedAttempts = attempts,
            lockedUntil = if (locked) now + 5 * 60_000L else 0L
        ) to if (locked) PinCheck.LOCKED else PinCheck.INVALID
    }
}

internal fun invalidateSavedSession(
    expected: SavedLoginCredentials,
    read: () -> List<SavedLoginCredentials>,
    write: (List<SavedLoginCredentials>) -> Unit,
    clearPin: () -> Unit
): Boolean {
    if (expected.sessionToken.isBlank()) return false
    val accounts = read()
    // All four fields must match, so a record whose token a newer login has replaced is left alone
    // and the PIN is kept.
    val index = accounts.indexOfFirst {
        it.phone == expected.phone &&
            it.organizationId == expected.organizationId &&
            it.userId == expected.userId &&
            it.sessionToken == expected.sessionToken
    }
    if (index < 0) return false
    val updated = accounts.toMutableList()
    updated[index] = accounts[index].withoutRestorableSession().copy(password = "")
    write(updated)
    clearPin()
    return true
}
