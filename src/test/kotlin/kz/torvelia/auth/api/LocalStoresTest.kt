/*
 * Exercises the store rules that run without a vault. It covers checkLocalPin's failure counter
 * and five-minute lock, invalidateSavedSession's check against the currently stored record,
 * RegistrationDraftRepository's validation and URL scoping, and the persisted device identity. The
 * pure functions take their state through parameters and lambdas, so each test keeps that state in
 * local vars and stores every returned value back before the next call. The device-identity test
 * points java.util.prefs at a temp folder through system properties and puts them back in finally
 * before checking biometrics.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.SerializationException
import kz.torvelia.auth.clientDeviceIdentity
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The store rules that need no vault: PIN lockout, session invalidation, drafts, device identity. */
internal class LocalStoresTest {
    @Test
    fun `PIN locks for five minutes after five failures and a success resets the count`() {
        // checkLocalPin returns the next credentials together with the verdict, and check writes
        // that value back into pin. Successive calls therefore build on each other's
        // failedAttempts and lockedUntil.
        var pin = LocalPinCredentials("+77010000000", "o1", "2468")
        fun check(candidate: String, now: Long) = checkLocalPin(pin, candidate, now).let { (next, verdict) -> pin = next; verdict }
        // Three failures followed by a success: the success resets failedAttempts to 0, so these
        // failures do not count toward the lock.
        repeat(3) { assertEquals(PinCheck.INVALID, check("1357", 1_000)) }
        assertEquals(PinCheck.ACCEPTED, check("2468", 1_000))
        assertEquals(0, pin.failedAttempts)
        // A candidate that only starts with the right PIN still counts as a failure. Four failures
        // leave the count one short of the lock.
        repeat(4) { assertEquals(PinCheck.INVALID, check("24680", 2_000)) }
        // The fifth failure answers LOCKED itself, not INVALID, and sets lockedUntil to now +
        // 300_000 ms, here 302_000.
        assertEquals(PinCheck.LOCKED, check("0000", 2_000))
        assertEquals(2_000 + 5 * 60_000L, pin.lockedUntil)
        // 301_999 is one millisecond before lockedUntil, so even the correct PIN is refused. At
        // exactly 302_000 it is accepted, so the lock holds only while now is below lockedUntil.
        assertEquals(PinCheck.LOCKED, check("2468", 301_999), "the right PIN waits out the lock")
        assertEquals(PinCheck.ACCEPTED, check("2468", 302_000))
        // After the accepted unlock the record equals a freshly built one, so the failure count
        // and the lock time are both back to their defaults.
        assertEquals(LocalPinCredentials("+77010000000", "o1", "2468"), pin)
    }

    @Test
    fun `an expired saved session is dropped only from the record that still holds it`() {
        // saved is the caller's copy of the account. Invalidation must compare it with what the
        // store holds now, not trust it.
        val saved = SavedLoginCredentials(
            BusinessModule.DISTRIBUTION, "+77010000000", "", organizationId = "o1", userId = "u1",
            sessionToken = "old", sessionExpiresAt = 9_999,
        )
        // other differs only in organizationId and must come through both calls unchanged.
        val other = saved.copy(organizationId = "o2")
        // The store starts with the same account holding a newer token, as after a later login.
        var stored = listOf(saved.copy(sessionToken = "newer"), other)
        var pinsCleared = 0
        // The first lambda reads the stored list, the second writes it back, and the trailing
        // lambda runs when PINs are cleared; here it only counts the calls.
        fun invalidate() = invalidateSavedSession(saved, { stored }, { stored = it }) { pinsCleared++ }
        // The stored token no longer equals saved's, so the call returns false and clears no PIN.
        assertFalse(invalidate(), "a newer login replaced the token")
        assertEquals(0, pinsCleared)
        stored = listOf(saved, other)
        // With saved still stored, its token is blanked and sessionExpiresAt zeroed in place. The
        // list order is kept, other is untouched, and PINs are cleared exactly once.
        assertTrue(invalidate())
        assertEquals(listOf(saved.copy(sessionToken = "", sessionExpiresAt = 0), other), stored)
        assertEquals(1, pinsCleared)
    }

    @Test
    fun `registration draft is checked before it is stored and read back only for its backend`() {
        // The raw map behind the backend lets the test read and tamper with the exact string the
        // repository stored.
        val entries = mutableMapOf<String, String>()
        val repository = RegistrationDraftRepository(object : CredentialBackend {
            override fun read(key: String) = entries[key]
            override fun write(key: String, value: String) { entries[key] = value }
            override fun remove(key: String) { entries -= key }
        })
        // The defaults give a valid draft: a 43-character token and a non-blank email. Each
        // rejected save below changes just one of them.
        fun draft(token: String = "a".repeat(43), email: String = "ann@mail.kz") = RegistrationDraft(
            "http://127.0.0.1:8080", token, BusinessModule.RETAIL_OUTLET, BusinessType.IP, "900101300123",
            "Shop", "Ann Lee", "+77010000000", email,
        )
        // newRegistrationResumeToken yields a token that passes save's checks. The draft is stored
        // under the single key pending_registration.
        repository.save(draft(newRegistrationResumeToken()))
        val stored = entries.getValue("pending_registration")
        // read returns the draft only for the base URL it was saved with; any other URL yields
        // null.
        assertEquals("ann@mail.kz", repository.read("http://127.0.0.1:8080")?.email)
        assertNull(repository.read("http://other.test"))
        // clear with a URL the draft was not saved for leaves the entry in place.
        repository.clear("http://other.test")
        assertNotNull(entries["pending_registration"])
        // A 42-character token, a 43-character token ending in '!', and a blank email are each
        // rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { repository.save(draft(token = "a".repeat(42))) }
        assertFailsWith<IllegalArgumentException> { repository.save(draft(token = "a".repeat(42) + "!")) }
        assertFailsWith<IllegalArgumentException> { repository.save(draft(email = " ")) }
        // Each rejected save throws before writing, so the earlier stored string is unchanged.
        assertEquals(stored, entries["pending_registration"], "a rejected draft leaves the stored one")
        // Adding an unknown key at the start of the JSON object makes read throw
        // SerializationException instead of ignoring the key.
        entries["pending_registration"] = stored.replaceFirst("{", """{"extra":1,""")
        assertFailsWith<SerializationException> { repository.read("http://127.0.0.1:8080") }
        entries["pending_registration"] = stored
        // clear with the matching URL removes the key, leaving the map empty.
        repository.clear("http://127.0.0.1:8080")
        assertTrue(entries.isEmpty())
    }

    @Test
    fun `device identity persists under the QA node, biometric unlock is macOS only`(@TempDir prefs: File) = blocking {
        // Captures both properties, with null for any that is unset, so finally can restore or
        // clear each one.
        val previous = listOf("java.util.prefs.userRoot", "optio.desktop.qa").associateWith { System.getProperty(it) }
        // Redirects the java.util.prefs user root into the temp folder, so the identity is written
        // there and not into the real preferences.
        System.setProperty("java.util.prefs.userRoot", prefs.path)
        System.setProperty("optio.desktop.qa", "true")
        try {
            val identity = clientDeviceIdentity()
            // A second call returns an equal identity, so the installation id is read back rather
            // than generated again.
            assertEquals(identity, clientDeviceIdentity())
            assertEquals("desktop" to System.getProperty("os.name"), identity.platform to identity.label)
            // UUID.fromString throws and fails the test unless installationId is a UUID.
            UUID.fromString(identity.installationId)
            // The id is found in prefs.xml under asia/optio/qa/device, showing the QA property
            // selects a separate qa node.
            assertTrue(identity.installationId in File(prefs, ".java/.userPrefs/asia/optio/qa/device/prefs.xml").readText())
        } finally {
            // A property that was unset before is cleared rather than set to a value.
            previous.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        }
        // These checks run after the properties are restored. The test expects the host to lack
        // biometric support, and authenticate then reports UNAVAILABLE instead of throwing.
        assertFalse(BiometricAuth.isSupported())
        assertEquals(BiometricAuthenticationResult.UNAVAILABLE, BiometricAuth.authenticate("Unlock"))
    }
}
