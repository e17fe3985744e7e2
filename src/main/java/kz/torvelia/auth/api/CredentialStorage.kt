/*
 * Sends credential reads, writes and removals to one backend, picked by operating system and built
 * on first use. That backend is wrapped with a read-and-delete-only view of older JSON files in
 * the .optio home folder. Each public call holds this object's monitor, which
 * credentialTransaction also locks.
 */
package kz.torvelia.auth.api

import java.io.File
import java.util.Locale

import kz.torvelia.auth.desktopCredentialService
import kz.torvelia.auth.isDesktopQaRuntime

object CredentialStorage : CredentialBackend {
    /**
     * Built on first access, while the calling thread already holds the monitor.
     */
    private val storage by lazy {
        val home = File(System.getProperty("user.home"), ".optio")
        val os = System.getProperty("os.name").lowercase(Locale.ROOT)
        val credentialService = desktopCredentialService(isDesktopQaRuntime())
        val primary: CredentialBackend = when {
            os.contains("mac") -> MacCredentialKeychain(credentialService)
            os.contains("windows") -> WindowsCredentialVault(File(home, "secure-credentials"))
            else -> LinuxCredentialVault(credentialService)
        }
        // Старые файлы можно только читать и удалять; запись в них запрещена.
        MigratingCredentialStorage(primary, object : CredentialBackend {
            // Only SAVED_LOGINS and LOCAL_PINS map to files; any other key, such as
            // PENDING_REGISTRATION, makes read or remove throw IllegalStateException.
            private fun file(key: String) = when (key) {
                SAVED_LOGINS -> File(home, "saved-login.json")
                LOCAL_PINS -> File(home, "local-pins.json")
                else -> error("Unknown credential entry")
            }
            override fun read(key: String): String? = file(key).takeIf { it.exists() }?.readText()
            override fun write(key: String, value: String): Nothing = error("Legacy writes are disabled")
            override fun remove(key: String) {
                val target = file(key)
                // A missing file is ignored, but a file that exists and cannot be deleted throws.
                if (target.exists()) check(target.delete())
            }
        })
    }

    @Synchronized
    override fun read(key: String): String? = storage.read(key)

    @Synchronized
    override fun write(key: String, value: String) {
        storage.write(key, value)
    }

    @Synchronized
    override fun remove(key: String) {
        storage.remove(key)
    }
}
