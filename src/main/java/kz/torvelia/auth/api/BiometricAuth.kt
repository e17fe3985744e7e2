/*
 * Checks for and runs a biometric prompt through a macOS local-authentication script, reading its
 * trimmed text output; off macOS both answers are negative.
 */
package kz.torvelia.auth.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object BiometricAuth {
    val label: String = "Touch ID"

    fun isSupported(): Boolean {
        if (!isMacOs()) return false
        val output = runMacLocalAuthenticationScript(
            script = MAC_BIOMETRIC_SUPPORT_SCRIPT,
            timeoutSeconds = 4
        )?.trim()

        // A null output also compares unequal, so it reads as unsupported.
        return output.equals("SUPPORTED", ignoreCase = true)
    }

    suspend fun authenticate(reason: String): BiometricAuthenticationResult {
        if (!isMacOs()) return BiometricAuthenticationResult.UNAVAILABLE

        // Runs on the IO dispatcher; the 45-second coroutine timeout sits above the script's own
        // 40-second limit.
        return withContext(Dispatchers.IO) {
            // A prompt that does not finish in time counts as a failed attempt.
            withTimeoutOrNull(45_000L) {
                val output = runMacLocalAuthenticationScript(
                    script = MAC_BIOMETRIC_AUTH_SCRIPT,
                    timeoutSeconds = 40,
                    environment = mapOf("OPTIO_BIOMETRIC_REASON" to reason)
                )?.trim()
                // Any other output, including null, gives FAILED; CANCELLED is never returned
                // here.
                if (output.equals("OK", ignoreCase = true)) {
                    BiometricAuthenticationResult.SUCCESS
                } else {
                    BiometricAuthenticationResult.FAILED
                }
            } ?: BiometricAuthenticationResult.FAILED
        }
    }
}
