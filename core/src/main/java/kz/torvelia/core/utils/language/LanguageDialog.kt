/*
 * Lets the user pick the app language; the current one is marked. Picking a language reports it
 * and closes the dialog.
 */
package kz.torvelia.core.utils.language

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kz.torvelia.core.i18n.OptioLanguage
import kz.torvelia.core.i18n.OptioStrings

@Composable
fun LanguageDialog(
    onDismiss: () -> Unit,
    selectedLanguage: String,
    onSelect: (OptioLanguage) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        text = {
            Column {
                OptioLanguage.entries.forEach { language ->
                    val code = OptioStrings.displayCode(language)
                    TextButton(onClick = { onSelect(language); onDismiss() }) {
                        Text(if (code == selectedLanguage) "• $code" else code)
                    }
                }
            }
        },
    )
}
