/*
 * Fetches the client's payment list from the backend over HTTP, optionally filtered by
 * counterparty, and authenticates with the token held in OptioSessionStore. Every outcome except
 * cancellation comes back as a Result, never as a thrown exception.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient
) {

    suspend fun listClientPayments(counterpartyId: String? = null): Result<List<ClientPaymentDto>> {
        // A null or blank id yields an empty query, so all payments are requested; "abc" yields
        // "?counterpartyId=abc".
        val query = counterpartyId?.takeIf { it.isNotBlank() }?.let { "?counterpartyId=$it" }.orEmpty()
        val path = "/api/client-payments$query"
        // Cancellation is rethrown; HTTP client and server errors are mapped to auth failures.
        return try {
            // A missing token throws inside the try before any request is sent, so the caller gets
            // a failure result.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response: HttpResponse = client.get {
                url("$baseUrl$path")
                optioAppHeaders()
                bearerAuth(token)
            }
            // A status outside 200..299, such as 304, is turned into the exception from
            // readFailure, which the catches below return as a failure.
            if (!response.status.value.let { code -> code in 200..299 }) {
                throw response.readFailure()
            }
            Result.success(response.body<List<ClientPaymentDto>>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

}
