/*
 * Entry keys, JSON settings and saved-login parsing shared by the credential store; the parser
 * ignores unknown fields and the encoder writes defaults.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal const val SAVED_LOGINS = "saved_logins"

internal const val LOCAL_PINS = "local_pins"

internal const val PENDING_REGISTRATION = "pending_registration"

internal val credentialJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * Accepts a JSON list or a single object, which becomes a one-item list, then blanks each
 * password; if both parses fail, the single-object error propagates.
 */
internal fun decodeSavedLogins(text: String): List<SavedLoginCredentials> =
    runCatching { credentialJson.decodeFromString(ListSerializer(SavedLoginCredentials.serializer()), text) }
        .getOrElse { listOf(credentialJson.decodeFromString(SavedLoginCredentials.serializer(), text)) }
        .map { it.copy(password = "") }
