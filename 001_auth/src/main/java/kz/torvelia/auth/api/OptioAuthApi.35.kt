/*
 * Fetches the product list for the current session and returns it as a Result rather than
 * throwing. A missing token, a non-2xx status and HTTP exceptions all become failures, while
 * cancellation still propagates.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    // Sends an authenticated GET for the product list and maps the outcome to a Result.
    suspend fun listProducts(): Result<List<ProductDto>> {
        return try {
            val context = OptioSessionStore.context.value
            // With no stored token, error throws IllegalStateException before any request is sent,
            // and the Throwable catch turns it into a failure.
            val token = context?.token ?: error("Session token is missing")
            val response = client.get("$baseUrl/api/products") {
                optioAppHeaders()
                bearerAuth(token)
            }
            if (response.status.value in 200..299) {
                Result.success(response.body<List<ProductDto>>())
            } else {
                throw response.readFailure()
            }
        } catch (e: CancellationException) {
            // Cancellation is propagated, not wrapped in a failure.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor throws this for 4xx responses when expectSuccess is enabled, duplicating the
            // status check above.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            // Same mapping for 5xx responses.
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
