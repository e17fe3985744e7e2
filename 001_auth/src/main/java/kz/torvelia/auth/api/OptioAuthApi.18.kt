/*
 * Fetches the current organization's employees over HTTP with the bearer token from
 * OptioSessionStore and reports every outcome as a Result. A session token must exist before
 * calling; only cancellation escapes as an exception.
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
    // Loads the employees of the current organization. Non-2xx responses and other errors
    // become failed results; 4xx/5xx exceptions from the client are mapped to auth failures.
    suspend fun listCurrentOrganizationEmployees(): Result<List<UserDto>> = try {
        // A missing token throws here and reaches the final Throwable branch, so the caller gets a
        // failure and no request is sent.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")

        val response = client.get("$baseUrl/api/employees") {
            optioAppHeaders()
            bearerAuth(token)
        }
        // Any status outside 200..299, such as 302 or 404, is thrown and then caught by one of the
        // branches below.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<List<UserDto>>())
    } catch (error: CancellationException) {
        throw error
    } catch (error: ClientRequestException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: ServerResponseException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
