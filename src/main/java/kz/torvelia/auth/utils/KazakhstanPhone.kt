/*
 * Reduces free-form phone input to at most ten local digits, then builds the API string, the
 * completeness check and the display text from that result. Every helper normalizes first, so all
 * of them agree on the local part.
 */
package kz.torvelia.auth.utils

internal const val KAZAKHSTAN_PHONE_LOCAL_LENGTH = 10

// Keeps only digits and strips a leading 7 or 8 country/trunk prefix from overlong input.
internal fun normalizeKazakhstanPhoneInput(value: String): String {
    val digits = value.filter(Char::isDigit)
    val withoutCountryCode = when {
        // Only input longer than ten digits loses its first digit. For example, 87011234567
        // becomes 7011234567, but a ten-digit 7011234567 is kept whole.
        digits.length > KAZAKHSTAN_PHONE_LOCAL_LENGTH && digits.firstOrNull() == '7' -> digits.drop(1)
        digits.length > KAZAKHSTAN_PHONE_LOCAL_LENGTH && digits.firstOrNull() == '8' -> digits.drop(1)
        else -> digits
    }
    return withoutCountryCode.take(KAZAKHSTAN_PHONE_LOCAL_LENGTH)
}

internal fun toKazakhstanApiPhone(value: String): String {
    val local = normalizeKazakhstanPhoneInput(value)
    // Empty input maps to an empty string, not a bare +7.
    return if (local.isBlank()) "" else "+7$local"
}

internal fun isCompleteKazakhstanPhone(value: String): Boolean {
    return normalizeKazakhstanPhoneInput(value).length == KAZAKHSTAN_PHONE_LOCAL_LENGTH
}

internal fun formatKazakhstanPhoneForText(value: String): String {
    val local = normalizeKazakhstanPhoneInput(value)
    if (local.isBlank()) return "+7"
    val parts = buildList {
        add(local.take(3))
        if (local.length > 3) add(local.drop(3).take(3))
        if (local.length > 6) add(local.drop(6).take(2))
        // Partial numbers still format: 70112 gives +7 701 12.
        if (local.length > 8) add(local.drop(8).take(2))
    }.filter(String::isNotBlank)
    return "+7 ${parts.joinToString(" ")}"
}
