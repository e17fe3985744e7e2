/*
 * Declares the storage the login flow uses for remembered logins and local PIN unlock. Apart from
 * loadAll and clear, each call keys an entry by phone and organization id.
 */
package kz.torvelia.auth.login

import kz.torvelia.auth.api.LocalPinCredentials
import kz.torvelia.auth.api.PinCheck
import kz.torvelia.auth.api.SavedLoginCredentials

internal interface LoginCredentialAccess {
    fun loadAll(): List<SavedLoginCredentials>

    fun save(credentials: SavedLoginCredentials)

    fun remove(phone: String, organizationId: String)

    fun clear()

    fun savePin(credentials: LocalPinCredentials)

    fun verifyPin(phone: String, organizationId: String, pin: String): PinCheck

    fun requiresPin(phone: String, organizationId: String): Boolean
}
