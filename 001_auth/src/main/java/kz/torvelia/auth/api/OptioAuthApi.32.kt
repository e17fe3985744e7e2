/*
 * Posts a department create-or-update request with the current session's bearer token and returns
 * the saved department wrapped in a Result instead of throwing. Every failure becomes a Result
 * failure except coroutine cancellation.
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
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    suspend fun saveDepartment(request: UpsertDepartmentRequest): Result<DepartmentDto> = try {
        // With no session token this throws before any request is sent, and the last catch returns
        // it as a failure.
        val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
        val response = client.post("$baseUrl/api/departments") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }
        // Any status outside 200..299 is thrown here, then caught below and returned as a failure.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<DepartmentDto>())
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
