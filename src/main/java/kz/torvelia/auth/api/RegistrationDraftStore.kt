/*
 * Shared entry point that runs each draft read, save and clear inside credentialTransaction over
 * one repository backed by CredentialStorage.
 */
package kz.torvelia.auth.api

object RegistrationDraftStore {
    private val repository = RegistrationDraftRepository(CredentialStorage)

    fun read(backendUrl: String): RegistrationDraft? = credentialTransaction { repository.read(backendUrl) }

    fun save(draft: RegistrationDraft) = credentialTransaction { repository.save(draft) }

    fun clear(backendUrl: String) = credentialTransaction { repository.clear(backendUrl) }
}
