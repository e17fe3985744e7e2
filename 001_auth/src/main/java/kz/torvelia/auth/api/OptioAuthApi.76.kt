/*
 * Sends the password recovery completion as a JSON POST to the configured base URL and returns a
 * Result, so callers get either the parsed DTO or a failure instead of an exception.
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

/**
 * baseUrl is joined to each path by plain string concatenation, so a trailing slash on it gives a
 * doubled slash in the URL.
 */
class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    // Sends the password recovery completion request. A non-success status or a client or server
    // error becomes a failure result; cancellation is rethrown.
    suspend fun completePasswordRecovery(
        token: String,
        newPassword: String,
        twoFactorCode: String = "",
    ): Result<CompletePasswordRecoveryResultDto> =
        try {
            val response = client.post("$baseUrl/api/auth/recovery/complete") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // twoFactorCode is always sent, as an empty string when the caller omits it.
                setBody(CompletePasswordRecoveryRequest(token = token, newPassword = newPassword, twoFactorCode = twoFactorCode))
            }
            // A 204 passes, while a 302 or 404 throws; whatever readFailure returns then lands in
            // the catch blocks below.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<CompletePasswordRecoveryResultDto>())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
}
