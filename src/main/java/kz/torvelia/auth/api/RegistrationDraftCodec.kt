/*
 * Holds the strict JSON codec and the validating decoder used for stored drafts.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.json.Json

/**
 * Unknown keys make decoding throw instead of being dropped.
 */
internal val draftJson = Json { ignoreUnknownKeys = false }

internal fun decodeRegistrationDraft(value: String): RegistrationDraft =
    draftJson.decodeFromString(RegistrationDraft.serializer(), value).also { draft ->
        require(draft.backendUrl.isNotBlank())
        // The token must be 43 to 128 letters, digits, underscores or hyphens.
        require(draft.resumeToken.matches(Regex("[A-Za-z0-9_-]{43,128}")))
        require(draft.email.isNotBlank())
    }
