/*
 * A BIN/IIN field that keeps at most 12 digits and submits on the keyboard's done action or its
 * trailing button.
 */
package kz.torvelia.core.utils.place_holder

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

/**
 * The field holds no state of its own: the caller owns text and must store what onTextChange hands
 * back, or the typed characters never appear.
 */
@Composable
fun BinOrIinInputField(
    label: String,
    text: String,
    onTextChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    // Each edit is filtered before it is reported, so pasting "12-34 56" reports "123456", and 15
    // digits are cut to the first 12. onSubmit takes no argument, so the caller reads its own
    // stored text.
    OutlinedTextField(
        value = text,
        onValueChange = { onTextChange(it.filter(Char::isDigit).take(12)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSubmit() }),
        trailingIcon = { TextButton(onClick = onSubmit) { Text("→") } },
    )
}
