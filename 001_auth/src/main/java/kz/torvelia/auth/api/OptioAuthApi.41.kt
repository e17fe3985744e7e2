/*
 * Sends an authenticated client-payment upsert and reports the outcome as a Result rather than
 * throwing. The bearer token is read from the shared OptioSessionStore at call time, so a session
 * must exist first. Non-2xx responses and Ktor client or server exceptions become failures, while
 * cancellation still propagates.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    // Posts a client payment with the session token and maps the response or failure to a Result.
    suspend fun saveClientPayment(request: UpsertClientPaymentRequest): Result<ClientPaymentDto> = try {
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")
        val response = client.post("$baseUrl/api/client-payments") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }
        // This check covers a client built without expectSuccess; for example, a 404 then becomes
        // a failure built by readFailure.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<ClientPaymentDto>())
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the caller's coroutine isn't swallowed by the Throwable
        // catch below.
        throw cancelled
    } catch (error: ClientRequestException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: ServerResponseException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
