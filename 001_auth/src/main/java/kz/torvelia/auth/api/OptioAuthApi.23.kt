/*
 * Registers an employee for the current organization using the session's bearer token, returning
 * the decoded user or any failure as a Result instead of throwing.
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

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    suspend fun createCurrentOrganizationEmployee(request: RegisterEmployeeRequest): Result<UserDto> = try {
        // A missing context or token throws IllegalStateException here, which the last catch
        // returns as a failure before any request is sent.
        val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
        val response = client.post("$baseUrl/api/employees") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }
        // Non-success statuses are thrown, so the catch blocks below decide what failure is
        // returned.
        if (!response.status.isSuccess()) throw response.readFailure()
        Result.success(response.body<UserDto>())
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming an ordinary failure.
        throw e
    } catch (e: ClientRequestException) {
        // HTTP error responses are turned into auth failures
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

}
