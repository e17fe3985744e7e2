/*
 * Supplies the desktop actuals for TOTP enrollment: the authenticator URI scheme and the localized
 * label for opening an authenticator.
 */
package kz.torvelia.auth.login

import kz.torvelia.auth.i18n.authUiText

internal fun platformTotpUriScheme(): String = "otpauth"

internal fun platformTotpEnrollmentActionLabel(): String = authUiText(
    ru = "Открыть приложение-аутентификатор",
    kk = "Аутентификатор қолданбасын ашу",
    en = "Open authenticator app",
    tr = "Kimlik doğrulama uygulamasını aç",
)
