/*
 * Supplies the device identity as a function value, calling clientDeviceIdentity again on every
 * invocation with nothing cached.
 */
package kz.torvelia.auth.login

import kz.torvelia.auth.ClientDeviceIdentity
import kz.torvelia.auth.clientDeviceIdentity

private object ClientDeviceIdentityProvider : () -> ClientDeviceIdentity {
    override fun invoke(): ClientDeviceIdentity {
        return clientDeviceIdentity()
    }
}
