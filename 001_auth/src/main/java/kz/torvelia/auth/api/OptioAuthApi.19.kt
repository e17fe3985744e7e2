/*
 * Fetches the company profile over HTTP using the stored session token, and turns every error
 * except cancellation into a Result instead of throwing it.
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
    // Loads the current company profile from backend using the active session token.
    suspend fun getCompanyProfile(): Result<CompanyProfileDto> =
        try {
            // A missing session fails early through error(), whose IllegalStateException is caught
            // by the final catch and returned as a failure result.
            val token =
                OptioSessionStore.context.value?.token
                    ?: error("Session token is missing")
            val response =
                client.get("$baseUrl/api/company/profile") {
                    optioAppHeaders()
                    bearerAuth(token)
                }
            // Any status outside 2xx, such as 401 or 500, is thrown so that the catch blocks
            // convert it and the body is never parsed.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<CompanyProfileDto>())
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than wrapped, so the calling coroutine still stops.
            throw e
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
}
