/*
 * Fetches the caller's counterparties from the backend and reports the outcome as a Result, so the
 * only exception that escapes is coroutine cancellation.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.url
import java.util.concurrent.CancellationException

// Counterparty listing call of the Optio auth API client. It builds the authorised GET request
// for the counterparties path, sends it, maps failed statuses and HTTP error responses to auth
// or backend failures, and decodes the list on success.
// Members used here but declared elsewhere in the class:
//   private suspend fun HttpResponse.toAuthFailure(): Throwable
//   private suspend fun HttpResponse.readFailure(): BackendApiException
class OptioAuthApi(
    private val client: HttpClient,
    private val baseUrl: String
) {
    /**
     * A null or blank role adds no query, so "buyer" gives "/api/counterparties?role=buyer" while
     * "" or " " gives "/api/counterparties".
     */
    suspend fun listCounterparties(role: String? = null): Result<List<CounterpartyDto>> {
        val query = role?.takeIf { it.isNotBlank() }?.let { "?role=$it" }.orEmpty()
        val path = "/api/counterparties$query"
        return try {
            // A missing session makes error() throw an IllegalStateException, which the final
            // catch returns as a failure without any request being sent.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.get {
                url(baseUrl + path)
                optioAppHeaders()
                bearerAuth(token)
            }
            // A non-2xx status reaching this line is turned into the readFailure exception and
            // returned through the catches below.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<List<CounterpartyDto>>())
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate instead of becoming a failed result
            throw e
        } catch (e: ClientRequestException) {
            // Ktor's 4xx exception is mapped through toAuthFailure from its carried response.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Network, decoding and missing-token errors arrive here unchanged.
            Result.failure(e)
        }
    }
}
