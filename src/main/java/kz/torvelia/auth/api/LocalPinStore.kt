/*
 * Stores local PIN credentials as one JSON list under the "local_pins" key, with one entry per
 * phone and organization pair. Every change runs inside credentialTransaction, and verify writes
 * back the entry that checkLocalPin returns.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.builtins.ListSerializer
import kz.torvelia.core.getPlatformTimeMillis

object LocalPinStore {
    fun requiresUnlock(phone: String, organizationId: String = ""): Boolean = pinRequiresUnlock {
        loadAll().firstOrNull { it.phone == phone && it.organizationId == organizationId }
    }

    fun verify(phone: String, organizationId: String, pin: String): PinCheck = credentialTransaction {
        try {
            val saved = loadAll().firstOrNull { it.phone == phone && it.organizationId == organizationId }
                ?: return@credentialTransaction PinCheck.MISSING
            // checkLocalPin returns the updated entry together with the outcome, and that entry is
            // saved whatever the outcome.
            val result = checkLocalPin(saved, pin, getPlatformTimeMillis())
            save(result.first)
            result.second
        } catch (e: Exception) {
            PinCheck.STORAGE_UNAVAILABLE
        }
    }

    /**
     * A missing key gives an empty list, and a decode failure is thrown to the caller.
     */
    private fun loadAll(): List<LocalPinCredentials> =
        CredentialStorage.read("local_pins")
            ?.let { credentialJson.decodeFromString(ListSerializer(LocalPinCredentials.serializer()), it) }
            .orEmpty()

    fun load(phone: String, organizationId: String = ""): LocalPinCredentials? =
        try {
            loadAll().firstOrNull { it.phone == phone && it.organizationId == organizationId }
        } catch (e: Exception) {
            null
        }

    fun save(credentials: LocalPinCredentials) {
        credentialTransaction {
            // The new entry goes first and replaces any entry with the same pair; take(12) then
            // drops the oldest, so a thirteenth pair evicts the last one.
            val next = listOf(credentials) +
                loadAll().filterNot { it.phone == credentials.phone && it.organizationId == credentials.organizationId }
            CredentialStorage.write(
                "local_pins",
                credentialJson.encodeToString(ListSerializer(LocalPinCredentials.serializer()), next.take(12)),
            )
        }
    }

    fun clear(phone: String, organizationId: String = "") {
        credentialTransaction {
            val next = loadAll().filterNot { it.phone == phone && it.organizationId == organizationId }
            // Removing the last entry deletes the key instead of writing an empty list.
            if (next.isEmpty()) CredentialStorage.remove("local_pins")
            else CredentialStorage.write(
                "local_pins",
                credentialJson.encodeToString(ListSerializer(LocalPinCredentials.serializer()), next),
            )
        }
    }
}
