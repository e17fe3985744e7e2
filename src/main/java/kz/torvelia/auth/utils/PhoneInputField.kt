/*
 * Wraps OptioTextField as a phone input that keeps only normalized local digits and shows them
 * grouped through KazakhstanPhoneVisualTransformation.
 */
package kz.torvelia.auth.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.text.input.KeyboardType
import kz.torvelia.core.utils.place_holder.OptioTextField

@Composable
fun PhoneInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    contentType: ContentType? = ContentType.PhoneNumber
) {
    OptioTextField(
        label = label,
        value = value,
        onValueChange = { onValueChange(normalizeKazakhstanPhoneInput(it)) },
        keyboardType = KeyboardType.Phone,
        contentType = contentType,
        placeholder = "+7",
        supportingText = "${value.length}/${KAZAKHSTAN_PHONE_LOCAL_LENGTH}",
        visualTransformation = KazakhstanPhoneVisualTransformation,
        // A leading 8 is the trunk prefix: typing may add the eleventh digit, which normalizing strips.
        maxLength = KAZAKHSTAN_PHONE_LOCAL_LENGTH + if (value.startsWith('8')) 1 else 0
    )
}
