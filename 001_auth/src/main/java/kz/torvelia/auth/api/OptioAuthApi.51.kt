/*
 * Sends an admin release-policy update as a JSON POST and returns the parsed release center
 * wrapped in a Result. Cancellation is rethrown and every other failure becomes Result.failure.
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
    suspend fun updateAdminReleasePolicy(
        request: AdminReleasePolicyUpdateRequest,
    ): Result<AdminReleaseCenterDto> =
        try {
            val response = client.post("$baseUrl/api/admin/releases") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // The admin token header is sent only when a token was configured.
                adminToken?.let { token ->
                    header("X-Api-Token", token)
                }
                // The bearer token is read from the current session each time this runs, so a
                // later login or logout changes later requests.
                OptioSessionStore.context.value?.token?.let { token ->
                    bearerAuth(token)
                }
                setBody(request)
            }
            // Only 2xx counts as success, so a 3xx also fails.
            if (response.status.value !in 200..299) {
                // The thrown failure falls through to the catches below and ends up as
                // Result.failure.
                throw response.readFailure()
            }
            Result.success(response.body<AdminReleaseCenterDto>())
        } catch (cancelled: CancellationException) {
            // Cancellation is propagated; HTTP error responses are mapped to auth failures.
            throw cancelled
        } catch (error: ClientRequestException) {
            // Error responses raised by the client are turned into auth failures built from their
            // response.
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
}
