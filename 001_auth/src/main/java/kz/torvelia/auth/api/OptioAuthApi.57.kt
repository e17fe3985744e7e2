/*
 * Posts an import commit to the admin API and reports the outcome as a Result, with only
 * cancellation still thrown. Non-2xx replies and client errors both end up as failures.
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient
) {

    suspend fun commitImport(request: ImportCenterCommitRequest): Result<ImportCenterBatchDto> =
        try {
            val response: HttpResponse = client.post("$baseUrl/api/admin/import/commit") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // The admin token header is sent only when one was given, and the bearer token
                // only when the session context holds one, so a request may carry both, either or
                // neither.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(request)
            }
            // Any status outside 200..299 is thrown here. Unless it is one of the types caught
            // below, it lands in the final catch and is returned unchanged.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<ImportCenterBatchDto>())
        } catch (cancelled: CancellationException) {
            // Cancellation must reach the caller instead of becoming a failed Result.
            throw cancelled
        } catch (error: ClientRequestException) {
            // Client-raised 4xx and 5xx exceptions carry their response, which is mapped to the
            // same failure type as other auth calls.
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            // Any other error, including network failures and body decoding errors, is returned as
            // it is.
            Result.failure(error)
        }

}
