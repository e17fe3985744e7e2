/*
 * The language the program shows. It is Compose state, so screens that read it follow a change at once.
 */
package kz.torvelia.core.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object OptioStrings {
    var currentLanguage: OptioLanguage by mutableStateOf(OptioLanguage.Ru)
}
