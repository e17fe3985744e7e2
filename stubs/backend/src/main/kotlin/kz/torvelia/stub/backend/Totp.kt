// Stand-in for the product's backend, written from the client code: RFC 6238 TOTP (HmacSHA1, 30 s, 6 digits).
package kz.torvelia.stub.backend

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

/** A new random TOTP secret, 20 bytes in Base32 (what authenticator apps take). Assign it to [StubUser.totpSecret]. */
fun newTotpSecret(): String {
    val bytes = ByteArray(20).also(SecureRandom()::nextBytes)
    val out = StringBuilder()
    var buffer = 0
    var bits = 0
    for (b in bytes) {
        buffer = (buffer shl 8) or (b.toInt() and 0xff)
        bits += 8
        while (bits >= 5) {
            out.append(BASE32[(buffer shr (bits - 5)) and 31])
            bits -= 5
        }
    }
    if (bits > 0) out.append(BASE32[(buffer shl (5 - bits)) and 31])
    return out.toString()
}

private fun base32Decode(secret: String): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    var buffer = 0
    var bits = 0
    for (c in secret.uppercase().filter { it != '=' && !it.isWhitespace() }) {
        val v = BASE32.indexOf(c)
        require(v >= 0) { "Not Base32" }
        buffer = (buffer shl 5) or v
        bits += 5
        if (bits >= 8) {
            out.write((buffer shr (bits - 8)) and 0xff)
            bits -= 8
        }
    }
    return out.toByteArray()
}

/** The 6-digit code of [secret] for the 30-second step containing [timeMillis]. */
fun totpCode(secret: String, timeMillis: Long = now()): String {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(base32Decode(secret), "HmacSHA1"))
    val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000L).array())
    val offset = hash.last().toInt() and 0x0f
    val value = ((hash[offset].toInt() and 0x7f) shl 24) or ((hash[offset + 1].toInt() and 0xff) shl 16) or
        ((hash[offset + 2].toInt() and 0xff) shl 8) or (hash[offset + 3].toInt() and 0xff)
    return (value % 1_000_000).toString().padStart(6, '0')
}

/** True when [code] is the code of [secret] for the current step or one step either side. */
fun totpValid(secret: String, code: String): Boolean {
    val trimmed = code.trim()
    if (!trimmed.matches(Regex("[0-9]{6}"))) return false
    val t = now()
    return (-1..1).any { totpCode(secret, t + it * 30_000L) == trimmed }
}
