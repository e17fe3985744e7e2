/*
 * Fetches a Kaspi payment's status from the backend over the shared HttpClient, authorising the
 * request with the token held in OptioSessionStore's current context and returning every outcome
 * except cancellation as a Result.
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

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient
) {
    // Authenticated GET of a Kaspi payment status; cancellation is rethrown, HTTP client/server
    // errors are mapped through toAuthFailure, anything else becomes a failed Result.
    suspend fun checkKaspiPaymentStatus(paymentId: String): Result<KaspiPaymentStatusDto> {
        return try {
            // With no context or token, error throws IllegalStateException before any request is
            // sent, and the Throwable branch turns it into a failed Result.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.get {
                url("$baseUrl/api/payments/kaspi/$paymentId/status")
                optioAppHeaders()
                bearerAuth(token)
            }

            // Any status outside 200..299, such as 404, is thrown as whatever readFailure builds,
            // so it reaches one of the catch branches below.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }

            Result.success(response.body<KaspiPaymentStatusDto>())
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of being reported as a
            // failed payment check.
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
