/*
 * Downloads an export file from the admin import API and returns its name, bytes and MIME type in
 * a Result. The method builds an encoded query URL, sends a GET with app headers and optional
 * admin and session tokens, then reads the response. Every error except cancellation comes back as
 * a failed Result.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {
    suspend fun exportImportCenterFile(
        organizationId: String,
        entityType: String,
        format: String,
        templateOnly: Boolean = false,
    ): Result<ImportCenterFilePayload> = try {
        val url = buildString {
            append("$baseUrl/api/admin/import/export/file")
            append("?organizationId=${organizationId.encodeURLParameter()}")
            append("&entityType=${entityType.encodeURLParameter()}")
            append("&format=${format.encodeURLParameter()}")
            append("&templateOnly=$templateOnly")
        }
        val response = client.get(url) {
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The bearer token is read from the shared session store at call time, so it follows
            // whichever session is current.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        if (response.status.value !in 200..299) throw response.readFailure()
        // Without a download name the fallback uses the lowercased format, so "CSV" gives
        // "optio-import.csv"; the MIME type drops parameters, so "text/csv; charset=utf-8" becomes
        // "text/csv".
        Result.success(
            ImportCenterFilePayload(
                fileName = response.downloadFileName() ?: "optio-import.${format.lowercase()}",
                bytes = response.body<ByteArray>(),
                mimeType = response.headers[HttpHeaders.ContentType]?.substringBefore(';')
                    ?: ContentType.Application.OctetStream.toString(),
            )
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a failed Result by the catch-all
        // below.
        throw e
    } catch (e: ClientRequestException) {
        // HTTP error responses are mapped to the backend's auth failure
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

}
