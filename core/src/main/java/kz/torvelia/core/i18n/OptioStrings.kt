/*
 * The language the program shows. It is Compose state, so screens that read it follow a change at once.
 */
package kz.torvelia.core.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object OptioStrings {
    var currentLanguage: OptioLanguage by mutableStateOf(OptioLanguage.Ru)

    fun setLanguage(language: OptioLanguage) {
        currentLanguage = language
    }

    // The short code shown on the language button, for example "KK".
    fun displayCode(language: OptioLanguage): String = language.name.uppercase()

    fun t(key: OptioStringKey): String = when (key) {
        OptioStringKey.AuthNoBranch -> when (currentLanguage) {
            OptioLanguage.Ru -> "Без филиала"
            OptioLanguage.Kk -> "Филиалсыз"
            OptioLanguage.En -> "No branch"
            OptioLanguage.Tr -> "Şubesiz"
        }
    }
}
