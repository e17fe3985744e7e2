/*
 * Supplies the platform clock in milliseconds as a function value, reading it on each call.
 */
package kz.torvelia.auth.login

import kz.torvelia.core.getPlatformTimeMillis

private object PlatformTimeProvider : () -> Long {
    override fun invoke(): Long = getPlatformTimeMillis()
}
