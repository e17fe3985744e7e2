/*
 * Fetches the session's movement documents from the backend and returns every outcome, including a
 * missing token or an HTTP error, as a Result.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import java.util.concurrent.CancellationException

// Declared elsewhere in this file:
//   private suspend fun HttpResponse.toAuthFailure(): Throwable
//   private suspend fun HttpResponse.readFailure(): BackendApiException
//   fun HttpRequestBuilder.optioAppHeaders()
class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    suspend fun listMovementDocuments(type: String? = null): Result<List<BusinessMovementDocumentDto>> {
        // A null or blank type adds no filter: "in" gives "?type=in", while " " gives an empty
        // query.
        val query = type?.takeIf { it.isNotBlank() }?.let { "?type=$it" }.orEmpty()
        val path = "/api/movement-documents$query"
        return try {
            // A missing token throws here, and the final catch returns it as a failed Result
            // without sending any request.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.get("$baseUrl$path") {
                optioAppHeaders()
                bearerAuth(token)
            }
            // Statuses outside 200..299 become the backend failure, and the catch-all clause wraps
            // it.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<List<BusinessMovementDocumentDto>>())
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a failed
            // Result.
            throw e
        } catch (e: ClientRequestException) {
            // HTTP error responses are mapped to auth-aware failures
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
