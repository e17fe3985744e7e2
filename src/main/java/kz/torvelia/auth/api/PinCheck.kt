/*
 * Outcomes of a PIN check, telling lockout, missing PIN and storage failure apart from a wrong
 * PIN.
 */
package kz.torvelia.auth.api

enum class PinCheck {
    ACCEPTED,
    INVALID,
    LOCKED,
    MISSING,
    STORAGE_UNAVAILABLE,
}
