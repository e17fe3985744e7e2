/*
 * Keeps credential strings as files encrypted with Windows DPAPI, one file per allowed key in the
 * given directory. Writes replace the file atomically through a temporary copy, and reads return
 * null when the file is absent.
 */
package kz.torvelia.auth.api

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal class WindowsCredentialVault(
    private val directory: File
) : CredentialBackend {
    override fun read(key: String): String? {
        // A missing file means the key is unset, not that something failed.
        val encrypted = file(key).takeIf { it.exists() }?.readBytes() ?: return null
        val decrypted = Crypt32Util.cryptUnprotectData(encrypted)
        return String(decrypted, Charsets.UTF_8)
    }

    override fun write(key: String, value: String) {
        check(directory.isDirectory || directory.mkdirs())
        val target = file(key)
        // The temporary file sits in the target directory, so the atomic move stays within one
        // file system.
        val temporary = Files.createTempFile(directory.toPath(), "credentials-", ".tmp")
        try {
            val encrypted = Crypt32Util.cryptProtectData(value.toByteArray(Charsets.UTF_8))
            Files.write(temporary, encrypted)
            Files.move(
                temporary,
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            // After a successful move this path no longer exists, so this only cleans up when
            // encryption, writing or the move failed.
            Files.deleteIfExists(temporary)
        }
    }

    override fun remove(key: String) {
        Files.deleteIfExists(file(key).toPath())
    }

    // Only the known credential keys may map to files in the vault directory.
    private fun file(key: String): File {
        require(key == "saved_logins" || key == "local_pins" || key == "pending_registration")
        return File(directory, "$key.dpapi")
    }
}
