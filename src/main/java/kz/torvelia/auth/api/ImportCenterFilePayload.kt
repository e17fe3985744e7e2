/*
 * Holds a named file's raw bytes and content type, not serialized.
 */
package kz.torvelia.auth.api

data class ImportCenterFilePayload(
    val fileName: String,
    val bytes: ByteArray,
    val contentType: String
)
