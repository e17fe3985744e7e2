/*
 * Turns 32 platform-supplied random bytes into a 64-character lowercase hex resume token.
 */
package kz.torvelia.auth.api

/** Hex-строка 64 символа (256 бит), безопасно для JSON и полей формы. */
fun newRegistrationResumeToken(): String {
    val bytes = registrationRandomBytes()
    check(bytes.size == 32)
    // Masking with 0xff maps negative bytes into 0–255, and padding keeps every byte at exactly
    // two hex digits.
    return bytes.joinToString("") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }
}
