/*
 * Fetches the customer activity list with the session's bearer token and returns every outcome as
 * a Result, so only cancellation escapes to the caller.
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
    private val client: HttpClient
) {
    suspend fun listCustomerActivity(): Result<List<CustomerActivityDto>> {
        return try {
            // A missing session fails before any request is sent, and the last catch returns it as
            // a failure.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")

            val response = client.get("$baseUrl/api/customers/activity") {
                optioAppHeaders()
                bearerAuth(token)
            }
            // Non-2xx statuses are thrown so that the catches below turn them into a failure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }

            Result.success(response.body<List<CustomerActivityDto>>())
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of being wrapped in
            // a Result.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor's status exceptions are mapped through toAuthFailure rather than returned raw.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
