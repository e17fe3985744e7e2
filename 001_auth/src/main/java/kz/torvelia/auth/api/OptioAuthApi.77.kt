/*
 * Sends a password recovery request for a phone number as a JSON POST and returns the outcome as a
 * Result, so callers see failures as values while coroutine cancellation still propagates.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun requestPasswordRecovery(phone: String): Result<RequestPasswordRecoveryResultDto> =
        try {
            val response = client.post("$baseUrl/api/auth/recovery/request") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                setBody(RequestPasswordRecoveryRequest(phone))
            }
            when {
                // Only 2xx statuses decode the body; any other status throws whatever readFailure
                // returns, which the catches below turn into a failed Result.
                response.status.value in 200..299 -> Result.success(response.body<RequestPasswordRecoveryResultDto>())
                else -> throw response.readFailure()
            }
        } catch (error: CancellationException) {
            // Rethrown because the Throwable branch below would otherwise swallow coroutine
            // cancellation into a failed Result.
            throw error
        } catch (error: ClientRequestException) {
            // HTTP error responses are turned into auth failures
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            // Network, decoding and readFailure errors arrive here and are passed through
            // unchanged.
            Result.failure(error)
        }
}
