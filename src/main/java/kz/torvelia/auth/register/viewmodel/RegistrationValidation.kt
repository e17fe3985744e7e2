/*
 * Checks the registration form in a fixed order and returns the localized message for the first
 * failed check, or null when all checks pass; the email rule is also available on its own.
 */
package kz.torvelia.auth.register.viewmodel

import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.auth.register.uistate.RegisterUiState
import kz.torvelia.auth.utils.isCompleteKazakhstanPhone

/**
 * Only the first failure is reported, so an 11-digit BIN together with a blank name yields only
 * the BIN message.
 */
fun registrationValidationError(state: RegisterUiState): String? = when {
    state.binOrIin.length != 12 -> AuthStrings.t(AuthStringKey.BinMustContain12Digits)
    state.organizationName.isBlank() -> AuthStrings.t(AuthStringKey.EnterOrganizationName)
    state.ownerFullName.isBlank() -> AuthStrings.t(AuthStringKey.EnterOwnerFullName)
    !isCompleteKazakhstanPhone(state.phone) -> AuthStrings.t(AuthStringKey.EnterPhoneDigits)
    // A password needs at least 8 characters and one digit, so "abcdefgh" passes this check but
    // fails the next one.
    state.password.length < 8 -> AuthStrings.t(AuthStringKey.PasswordMinLength)
    state.password.none(Char::isDigit) -> AuthStrings.t(AuthStringKey.PasswordNeedsDigit)
    state.email.isBlank() -> AuthStrings.t(AuthStringKey.EnterDirectorEmail)
    !isRegistrationEmailValid(state.email) -> AuthStrings.t(AuthStringKey.EnterValidEmail)
    else -> null
}

fun isRegistrationEmailValid(value: String): Boolean {
    val email = value.trim()
    return email.length <= 254 &&
        email.substringBefore('@').length <= 64 &&
        email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
}
