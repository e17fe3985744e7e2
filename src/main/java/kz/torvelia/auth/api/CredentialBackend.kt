/*
 * Minimal key-to-string contract that every credential store implements; read may return null.
 */
package kz.torvelia.auth.api

interface CredentialBackend {
    fun read(key: String): String?
    fun write(key: String, value: String)
    fun remove(key: String)
}
