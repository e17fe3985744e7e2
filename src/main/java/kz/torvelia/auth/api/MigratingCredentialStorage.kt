/*
 * Combines a primary vault with a legacy backend so that entries move into the vault when they are
 * first read. Every value is validated for its key before it is stored, and each write is read
 * back from the vault to confirm it. The key "pending_registration" never touches legacy. Each
 * public call runs through guarded, which updates the shared warning on CredentialStorageStatus.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.builtins.ListSerializer

class MigratingCredentialStorage(private val vault: CredentialBackend, private val legacy: CredentialBackend) : CredentialBackend {
    override fun read(key: String): String? = guarded {
        // A vault hit is validated before it is returned, and any stale legacy copy is then
        // deleted.
        vault.read(key)?.also { validate(key, it); if (key != "pending_registration") legacy.remove(key) }
            ?: if (key == "pending_registration") null else legacy.read(key)?.let { old ->
                val migrated = if (key == "saved_logins") credentialJson.encodeToString(ListSerializer(SavedLoginCredentials.serializer()), decodeSavedLogins(old)) else { credentialJson.decodeFromString(ListSerializer(LocalPinCredentials.serializer()), old); old }
                // saved_logins is re-encoded after decodeSavedLogins parses it, while local_pins
                // is only parsed and stored unchanged.
                writeVerified(key, migrated); migrated }
    }
    override fun write(key: String, value: String) = guarded { writeVerified(key, value) }
    /**
     * Legacy is cleared only after the read-back matches, so a failed vault write keeps the old
     * copy.
     */
    private fun writeVerified(key: String, value: String) { validate(key, value); vault.write(key, value); check(vault.read(key) == value); if (key != "pending_registration") legacy.remove(key) }
    /**
     * Keys outside the three known entries are rejected, and the value is never stored.
     */
    private fun validate(key: String, value: String) { when (key) { "pending_registration" -> decodeRegistrationDraft(value); "saved_logins" -> decodeSavedLogins(value); "local_pins" -> credentialJson.decodeFromString(ListSerializer(LocalPinCredentials.serializer()), value); else -> error("Unknown credential entry") } }
    override fun remove(key: String) = guarded { if (key != "pending_registration") legacy.remove(key); vault.remove(key) }
    /**
     * Success clears the warning; any exception sets it and is rethrown as
     * CredentialStorageException.
     */
    private inline fun <T> guarded(block: () -> T): T = try { block().also { CredentialStorageStatus.warning = null } } catch (e: Exception) { CredentialStorageStatus.warning = CredentialStorageException().message; throw CredentialStorageException() }
}
