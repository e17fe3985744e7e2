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
        val raw = CredentialStorage.read("saved_logins")
        val parsed = raw?.let(::decodeSavedLogins)
        parsed ?: emptyList()
    } catch (_: Exception) {
        CredentialStorageStatus.setWarning(CredentialStorageException().message)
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
