/*
 * Posts a JSON password-reset request for one employee of an organization to an admin endpoint and
 * turns every outcome into a Result holding either the returned user or the failure.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

/**
 * baseUrl is joined to the path with no separator handling, so a trailing slash in it gives a
 * double slash in the URL.
 */
class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
    private val adminToken: String? = null,
) {
    /**
     * Resets the password of a user in an organization. Cancellation is rethrown;
     * client and server errors are mapped through [toAuthFailure], any other error
     * becomes a failed result.
     */
    suspend fun resetAdminUserPassword(
        organizationId: String,
        userId: String,
        request: ResetUserPasswordRequest,
    ): Result<UserDto> = try {
        val response = client.post("$baseUrl/api/admin/organizations/$organizationId/employees/$userId/password/reset") {
            contentType(ContentType.Application.Json)
            // The X-Api-Token header is sent only when adminToken is non-null.
            adminToken?.let { header("X-Api-Token", it) }
            setBody(request)
        }
        // Whatever readFailure returns is thrown here and caught by the clauses below, so a status
        // such as 404 ends as a failed Result rather than a decoded body.
        if (response.status.value !in 200..299) throw response.readFailure()
        Result.success(response.body<UserDto>())
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: ClientRequestException) {
        Result.failure(cause.response.toAuthFailure())
    } catch (cause: ServerResponseException) {
        Result.failure(cause.response.toAuthFailure())
    } catch (cause: Throwable) {
        Result.failure(cause)
    }
}
