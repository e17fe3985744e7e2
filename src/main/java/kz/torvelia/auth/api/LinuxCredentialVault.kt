/*
 * Stores, reads and clears string secrets through the secret-tool command, keying each entry by
 * the fixed service name plus an entry key. Every operation goes through run, which starts the
 * process, handles its three streams on background tasks and fails if it runs past fifteen
 * seconds.
 */
package kz.torvelia.auth.api

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

internal class LinuxCredentialVault(private val service: String) : CredentialBackend {
    // Runs secret-tool, feeding input on stdin; returns null when a lookup finds no entry.
    private fun run(arguments: List<String>, input: String? = null): String? {
        val process = ProcessBuilder(listOf("secret-tool") + arguments).start()
        // The streams are handled concurrently so that a full pipe buffer cannot block the process
        // while waitFor is pending.
        val writer = CompletableFuture.runAsync {
            process.outputStream.bufferedWriter().use { if (input != null) it.write(input) }
        }
        val output = CompletableFuture.supplyAsync {
            process.inputStream.bufferedReader().readText()
        }
        val errors = CompletableFuture.supplyAsync {
            process.errorStream.bufferedReader().readText()
        }
        if (!process.waitFor(15, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw IllegalStateException("Secret Service unavailable")
        }
        writer.get(2, TimeUnit.SECONDS)
        val result = output.get(2, TimeUnit.SECONDS)
        val error = errors.get(2, TimeUnit.SECONDS)
        // A lookup that exits with 1 and prints nothing means the entry does not exist.
        if (process.exitValue() == 1 && error.isBlank() && arguments.first() == "lookup") return null
        check(process.exitValue() == 0)
        return result.removeSuffix("\n")
    }

    override fun read(key: String): String? =
        run(listOf("lookup", "service", service, "entry", key))

    override fun write(key: String, value: String) {
        // The secret goes to the process on stdin, not in the argument list.
        run(listOf("store", "--label=Optio credentials", "service", service, "entry", key), value)
    }

    override fun remove(key: String) {
        // Clear runs only after a lookup finds the entry, so removing a missing key does nothing.
        if (read(key) != null) run(listOf("clear", "service", service, "entry", key))
    }
}
