/*
 * Sends a role upsert to the backend as JSON, authenticated with the bearer token of the current
 * Optio session. The one call builds the request, checks the status itself and returns either the
 * decoded RoleDto or a failure wrapped in a Result.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

/**
 * The base URL is prefixed to the path with no separator, so a trailing slash on it yields a
 * double slash.
 */
class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient
) {
    // Posts the role with the session token; HTTP errors are mapped to auth failures,
    // any other error is returned as a failed Result and cancellation is rethrown.
    suspend fun upsertRole(request: UpsertRoleRequest): Result<RoleDto> {
        val path = "/api/roles"

        return try {
            // A missing session or token makes error throw, which the final catch returns as a
            // failure before any request is sent.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.preparePost("$baseUrl$path") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }.execute()
            // This check is needed because non-2xx statuses raise the Ktor exceptions only when
            // the client validates responses; otherwise a 404 is thrown here through readFailure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<RoleDto>())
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

}
