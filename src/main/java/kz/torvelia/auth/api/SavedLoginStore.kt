/*
 * Keeps saved logins as one JSON list under the "saved_logins" storage key, where an account is
 * matched by phone plus organization ID. Each change reads the list, rewrites it and stores it
 * back inside credentialTransaction. Removing an account or clearing the store also drops local
 * PINs. The list is kept newest first, so load returns the account saved most recently.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.builtins.ListSerializer

object SavedLoginStore {
    fun save(credentials: SavedLoginCredentials) = credentialTransaction {
        val previous = CredentialStorage.read("saved_logins")?.let(::decodeSavedLogins) ?: emptyList()
        // The earlier entry for the same account is passed to sanitizeSavedLogin together with the
        // new credentials.
        val previousAccount = previous.firstOrNull {
            it.phone == credentials.phone && it.organizationId == credentials.organizationId
        }
        val sanitized = sanitizeSavedLogin(credentials, previousAccount)
        // Drops any old entry for that phone and organization so each account appears only once;
        // re-saving the third of five entries moves it to the front, and the list still holds
        // five.
        val updated = listOf(sanitized) + previous.filterNot {
            it.phone == credentials.phone && it.organizationId == credentials.organizationId
        }
        // The newest account goes first; only the first 12 are kept.
        CredentialStorage.write(
            "saved_logins",
            credentialJson.encodeToString(ListSerializer(SavedLoginCredentials.serializer()), updated.take(12)),
        )
    }

    fun load(): SavedLoginCredentials? = loadAll().firstOrNull()

    /**
     * Missing storage gives an empty list, and any read or decode failure also gives an empty list
     * and records a storage warning instead of throwing.
     */
    fun loadAll(): List<SavedLoginCredentials> = try {
        CredentialStorage.read("saved_logins")?.let(::decodeSavedLogins) ?: emptyList()
    } catch (_: Exception) {
        CredentialStorageStatus.warning = CredentialStorageException().message
        emptyList()
    }

    fun remove(phone: String, organizationId: String = "") = credentialTransaction {
        val previous = CredentialStorage.read("saved_logins")?.let(::decodeSavedLogins) ?: emptyList()
        val updated = previous.filterNot { it.phone == phone && it.organizationId == organizationId }
        // Removing the last account clears the whole store, which removes every local PIN as well.
        if (updated.isEmpty()) {
            clear()
        } else {
            CredentialStorage.write(
                "saved_logins",
                credentialJson.encodeToString(ListSerializer(SavedLoginCredentials.serializer()), updated),
            )
        }
        // Removing an account must also drop its local PIN.
        LocalPinStore.clear(phone = phone, organizationId = organizationId)
    }

    fun clear() = credentialTransaction {
        CredentialStorage.remove("saved_logins")
        // Local PINs are dropped together with the saved logins.
        CredentialStorage.remove("local_pins")
    }

    /**
     * Passes invalidateSavedSession a reader and a writer for the stored list plus a callback that
     * clears this account's local PIN, and returns its Boolean result.
     */
    fun invalidateSession(expected: SavedLoginCredentials): Boolean = credentialTransaction {
        invalidateSavedSession(
            expected,
            { CredentialStorage.read("saved_logins")?.let(::decodeSavedLogins) ?: emptyList() },
            {
                CredentialStorage.write(
                    "saved_logins",
                    credentialJson.encodeToString(ListSerializer(SavedLoginCredentials.serializer()), it),
                )
            },
        ) {
            LocalPinStore.clear(phone = expected.phone, organizationId = expected.organizationId)
        }
    }
}

/*
 * Pure helpers that derive new saved-login and PIN states, reaching storage only through lambdas
 * the caller passes in. A record is refreshed from a fetched user, stripped of its password or
 * session, or merged with an older stored account. A PIN check returns the updated PIN state
 * together with its verdict, and the caller persists that state.
 */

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
    sessionExpiresAt = 0L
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
