/*
 * Serializable commit request that carries an import preview plus an updates flag.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class ImportCenterCommitRequest(
    val preview: ImportCenterPreviewRequest,
    @EncodeDefault
    val allowUpdates: Boolean = false,
)
