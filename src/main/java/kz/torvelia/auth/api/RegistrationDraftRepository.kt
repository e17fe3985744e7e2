/*
 * Keeps at most one draft under a single storage key, and reads and clears ignore a draft saved
 * for a different backend URL.
 */
package kz.torvelia.auth.api

class RegistrationDraftRepository(
    private val storage: CredentialBackend,
) {
    fun read(backendUrl: String): RegistrationDraft? =
        storage.read(KEY)?.let(::decodeRegistrationDraft)?.takeIf { it.backendUrl == backendUrl }

    fun save(draft: RegistrationDraft) {
        val encoded = draftJson.encodeToString(RegistrationDraft.serializer(), draft)
        // Decoding runs the draft checks, so an invalid draft throws here before it is written.
        decodeRegistrationDraft(encoded)
        storage.write(KEY, encoded)
    }

    fun clear(backendUrl: String) {
        if (read(backendUrl) != null) {
            storage.remove(KEY)
        }
    }

    private companion object {
        const val KEY = "pending_registration"
    }
}
