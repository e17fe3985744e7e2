/*
 * Outcomes of a biometric prompt; BiometricAuth returns all but CANCELLED.
 */
package kz.torvelia.auth.api

enum class BiometricAuthenticationResult {
    SUCCESS,
    CANCELLED,
    FAILED,
    UNAVAILABLE
}
