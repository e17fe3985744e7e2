/*
 * Posts an access update for one employee as authenticated JSON and wraps the outcome in a Result,
 * decoding a UserDto on success and folding every exception except cancellation into a failure.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient
) {
    suspend fun updateEmployeeAccess(userId: String, request: UpdateEmployeeAccessRequest): Result<UserDto> =
        try {
            // A missing token throws before any request is sent, and the last catch turns it into
            // a failed result.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")

            val response: HttpResponse = client.post("$baseUrl/api/employees/$userId/access") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            // Non-2xx responses are turned into a backend failure and end up as a failed result
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<UserDto>())
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as an
            // ordinary failure.
            throw cancelled
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
}
