/*
 * Sends the signed-in user's profile update to the API and returns the outcome as a Result instead
 * of throwing. The token is read from OptioSessionStore on each call, so a session must exist
 * first; only coroutine cancellation escapes as an exception.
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
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

import kotlin.Result

class OptioAuthApi(
    private val baseUrl: String = BuildConfig.OPTIO_API_BASE_URL,
    private val client: HttpClient = defaultClient()
) {
    suspend fun updateMyProfile(request: UpdateMyProfileRequest): Result<UserDto> =
        try {
            // With no token, error() throws before any request is sent, and the final catch turns
            // that into a failed Result.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.post("$baseUrl/api/me/profile") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            if (!response.status.isSuccess()) {
                // Throwing here sends non-success statuses through the same catch clauses below.
                throw response.readFailure()
            }
            Result.success(response.body<UserDto>())
        } catch (e: CancellationException) {
            // Rethrown so cancelling the calling coroutine still propagates; this clause must stay
            // ahead of the Throwable catch.
            throw e
        } catch (e: ClientRequestException) {
            // HTTP error responses thrown by the client are mapped to auth failures
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Covers the missing token, network errors and failed UserDto deserialization.
            Result.failure(e)
        }

}
