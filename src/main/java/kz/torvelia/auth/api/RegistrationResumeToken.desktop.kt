/*
 * Supplies 32 random bytes on the JVM, using a fresh SecureRandom for each call.
 */
package kz.torvelia.auth.api

import java.security.SecureRandom

fun registrationRandomBytes(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
