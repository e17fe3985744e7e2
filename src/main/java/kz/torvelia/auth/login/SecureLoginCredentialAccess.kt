/*
 * Implements the credential contract as a stateless singleton. Saved-login calls go to
 * SavedLoginStore and PIN calls go to LocalPinStore, so those two stores hold all the state. It
 * adds no logic of its own, and each result and failure passes straight through.
 */
package kz.torvelia.auth.login

import kz.torvelia.auth.api.LocalPinCredentials
import kz.torvelia.auth.api.LocalPinStore
import kz.torvelia.auth.api.PinCheck
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SavedLoginStore

internal object SecureLoginCredentialAccess : LoginCredentialAccess {
    override fun loadAll(): List<SavedLoginCredentials> = SavedLoginStore.loadAll()

    override fun save(credentials: SavedLoginCredentials) = SavedLoginStore.save(credentials)

    override fun remove(phone: String, organizationId: String) = SavedLoginStore.remove(phone, organizationId)

    override fun clear() = SavedLoginStore.clear()

    override fun savePin(credentials: LocalPinCredentials) = LocalPinStore.save(credentials)

    override fun verifyPin(phone: String, organizationId: String, pin: String): PinCheck =
        LocalPinStore.verify(phone, organizationId, pin)

    /**
     * requiresPin maps onto the store's requiresUnlock, so the answer depends entirely on what
     * LocalPinStore holds for that phone and organization.
     */
    override fun requiresPin(phone: String, organizationId: String): Boolean =
        LocalPinStore.requiresUnlock(phone, organizationId)
}
