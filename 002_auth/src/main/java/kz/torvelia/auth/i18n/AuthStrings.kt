/*
 * Returns one of four caller-supplied translations, chosen by the current app-wide language, which
 * is read on every call.
 */
package kz.torvelia.auth.i18n

import kz.torvelia.core.i18n.OptioLanguage
import kz.torvelia.core.i18n.OptioStrings

internal fun authUiText(ru: String, kk: String, en: String, tr: String): String =
    when (OptioStrings.currentLanguage) {
        OptioLanguage.Ru -> ru
        OptioLanguage.Kk -> kk
        OptioLanguage.En -> en
        OptioLanguage.Tr -> tr
    }
