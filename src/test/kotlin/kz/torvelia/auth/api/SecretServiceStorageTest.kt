/*
 * Runs SavedLoginStore and LocalPinStore against the real desktop Secret Service and checks what
 * landed there by calling secret-tool directly. The companion switches user.home to a temp folder
 * and turns the QA flag on once before all tests. After all tests it clears the stores, restores
 * both properties and deletes the folder. Each test starts from a cleared store, so entries never
 * leak from one test into the next.
 */
package kz.torvelia.auth.api

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Credential storage against the real Secret Service: needs `secret-tool` and an unlocked keyring in a D-Bus
 * session (README, .ci/run). CredentialStorage is built once, on first use, from `user.home` and
 * `optio.desktop.qa`, so no other test may touch it; here home is a temp folder and the QA
 * service name keeps the entries apart from a real installation's.
 */
internal class SecretServiceStorageTest {
    companion object {
        /**
         * Created when the companion initializes, so one folder serves the whole class until
         * restoreHome deletes it.
         */
        private val home: File = Files.createTempDirectory("optio-home").toFile()
        /**
         * Read at companion initialization, before useTempHome overwrites either value.
         */
        private val previous = listOf("user.home", "optio.desktop.qa").associateWith { System.getProperty(it) }

        @JvmStatic
        @BeforeAll
        fun useTempHome() {
            System.setProperty("user.home", home.path)
            System.setProperty("optio.desktop.qa", "true")
        }

        @JvmStatic
        @AfterAll
        fun restoreHome() {
            // Runs while the QA property and temp home are still set, before they are restored.
            SavedLoginStore.clear()
            previous.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
            home.deleteRecursively()
        }

        /** The entry as secret-tool itself sees it under the QA service name, null when missing. */
        fun vault(entry: String): String? {
            // Looks the entry up by its service and entry attributes. A non-zero exit status
            // becomes null below.
            val process = ProcessBuilder("secret-tool", "lookup", "service", "asia.optio.credentials.qa.v1", "entry", entry).start()
            // Reads all output before waitFor, so the process cannot stall on a full output pipe.
            val text = process.inputStream.bufferedReader().readText()
            return text.takeIf { process.waitFor() == 0 }
        }
    }

    @BeforeEach
    fun emptyVault() = SavedLoginStore.clear()

    @Test
    fun `legacy files in the home folder move into the QA vault on first read`() {
        // Plain JSON files in the temp home's .optio folder stand in for an earlier installation.
        // The login file carries a password.
        val legacy = File(home, ".optio").apply { mkdirs() }
        File(legacy, "saved-login.json").writeText("""{"module":"RETAIL_OUTLET","phone":"+77010000000","password":"secret","organizationId":"o1"}""")
        File(legacy, "local-pins.json").writeText("""[{"phone":"+77010000000","organizationId":"o1","pin":"2468"}]""")

        // The first loadAll performs the migration and returns the account with its password
        // blanked.
        val account = SavedLoginStore.loadAll().single()
        assertEquals(SavedLoginCredentials(BusinessModule.RETAIL_OUTLET, "+77010000000", "", organizationId = "o1"), account)
        // The vault copy decodes to the same list and holds no trace of the password, and the
        // legacy file is deleted.
        assertEquals(listOf(account), decodeSavedLogins(vault("saved_logins")!!))
        assertFalse("secret" in vault("saved_logins")!!)
        assertFalse(File(legacy, "saved-login.json").exists())

        // verify triggers the PIN migration. Unlike the password, the PIN text is kept in the
        // vault entry.
        assertEquals(PinCheck.ACCEPTED, LocalPinStore.verify("+77010000000", "o1", "2468"))
        assertTrue("2468" in vault("local_pins")!!)
        assertFalse(File(legacy, "local-pins.json").exists())

        // clear removes both vault entries, so secret-tool then finds neither.
        SavedLoginStore.clear()
        assertNull(vault("saved_logins"))
        assertNull(vault("local_pins"))
    }

    @Test
    fun `saving a login keeps one entry per phone and organization, newest first, without password or lost consent`() {
        // Consent and onboarding fields start high, so the later save with lower values shows they
        // are not lost.
        val first = SavedLoginCredentials(
            BusinessModule.DISTRIBUTION, "+77010000001", "pw1", organizationId = "o1",
            permissionOnboardingVersion = 3, biometricUnlockEnabled = true, biometricConsentVersion = 2,
        )
        SavedLoginStore.save(first)
        // A different organization and a different phone each get their own entry.
        SavedLoginStore.save(first.copy(organizationId = "o2"))
        SavedLoginStore.save(first.copy(phone = "+77010000002"))
        // Same phone and organization as first: it replaces first's entry and moves to the front.
        // It takes the new userFullName but keeps onboarding version 3, biometric unlock on and
        // consent version 2.
        SavedLoginStore.save(
            first.copy(password = "pw2", userFullName = "Ann", permissionOnboardingVersion = 0, biometricUnlockEnabled = false, biometricConsentVersion = 1),
        )
        // Expected order is newest first: the re-saved account, then the second phone, then o2.
        // Every password is blank.
        assertEquals(
            listOf(
                first.copy(password = "", userFullName = "Ann"),
                first.copy(password = "", phone = "+77010000002"),
                first.copy(password = "", organizationId = "o2"),
            ),
            SavedLoginStore.loadAll(),
        )
        // Neither pw1 nor pw2 appears in the vault text.
        assertFalse("pw" in vault("saved_logins")!!)
    }
}
