/*
 * A PIN field that keeps at most pinLength digits and hands every entered value on.
 */
package kz.torvelia.auth.login.uistate

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * Keeps its own pin state, so the parent only learns the value through onPinEntered. Each edit
 * drops non-digits and cuts the rest to pinLength before storing and reporting it. For example,
 * with pinLength 4, pasting "12a345" stores and sends "1234". The callback fires on every change,
 * not only when the PIN is full.
 */
@Composable
fun PinCodeInput(pinLength: Int, onPinEntered: (String) -> Unit) {
    var pin by remember { mutableStateOf("") }
    OutlinedTextField(
        value = pin,
        onValueChange = { value ->
            pin = value.filter(Char::isDigit).take(pinLength)
            onPinEntered(pin)
        },
        label = { Text("PIN") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}
