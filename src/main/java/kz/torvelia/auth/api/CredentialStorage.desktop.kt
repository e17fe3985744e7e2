package kz.torvelia.auth.api

/**
 * Runs block under CredentialStorage's monitor, so its storage calls act as one unit.
 */
fun <T> credentialTransaction(block: () -> T): T = synchronized(CredentialStorage) { block() }
