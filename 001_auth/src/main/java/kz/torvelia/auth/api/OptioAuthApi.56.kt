/*
 * Sends an admin import-preview request to the configured server with an optional admin token and
 * the current session's bearer token, then returns the decoded preview or a failed Result.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {
    // Posts the import request with the admin and session credentials and returns the
    // decoded preview; HTTP and transport failures become a failed Result, while
    // cancellation is rethrown.
    suspend fun previewImport(
        request: ImportCenterPreviewRequest,
    ): Result<ImportCenterPreviewDto> =
        try {
            val response =
                client.post("$baseUrl/api/admin/import/preview") {
                    contentType(ContentType.Application.Json)
                    optioAppHeaders()
                    // With a null adminToken the request goes out without this header.
                    adminToken?.let { header("X-Api-Token", it) }
                    OptioSessionStore.context.value?.token?.let { token ->
                        bearerAuth(token)
                    }
                    setBody(request)
                }
            // Any status outside 200..299, for example 404 or 500, is thrown here so the catch
            // clauses below turn it into a failed Result instead of decoding the body.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<ImportCenterPreviewDto>())
        } catch (e: CancellationException) {
            // This clause must stay ahead of the Throwable catch, or coroutine cancellation would
            // be swallowed into a failed Result.
            throw e
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
}
