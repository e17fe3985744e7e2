/*
 * Shows the stored digits as XXX XXX XX XX in a Compose text field, while the field value itself
 * stays unspaced. The offset mapping keeps the cursor and selection aligned between the raw digits
 * and the spaced text.
 */
package kz.torvelia.auth.utils

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

object KazakhstanPhoneVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = normalizeKazakhstanPhoneInput(text.text)
        // Groups the local number as XXX XXX XX XX.
        val formatted = buildString {
            digits.forEachIndexed { index, digit ->
                when (index) {
                    3, 6, 8 -> append(' ')
                }
                append(digit)
            }
        }

        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // The offset is clamped to the normalized digit count, which can be shorter than
                // the raw text if that text holds non-digits.
                val safeOffset = offset.coerceIn(0, digits.length)
                // Each group separator inserted before this offset shifts it by one.
                return safeOffset + when {
                    // Example: offset 9 sits after the spaces inserted before indexes 3, 6 and 8,
                    // so it maps to 12.
                    safeOffset > 8 -> 3
                    safeOffset > 6 -> 2
                    safeOffset > 3 -> 1
                    else -> 0
                }
            }

            override fun transformedToOriginal(offset: Int): Int {
                val safeOffset = offset.coerceIn(0, formatted.length)
                var rawOffset = 0
                // Steps forward while the next raw digit still lands at or before the transformed
                // offset. For example, transformed 4, just after the first space, gives raw 3.
                while (rawOffset < digits.length && originalToTransformed(rawOffset + 1) <= safeOffset) {
                    rawOffset++
                }
                return rawOffset
            }
        }

        return TransformedText(AnnotatedString(formatted), mapping)
    }
}
