/*
 * Posts an organization status change to the admin endpoint and wraps the outcome in a Result, so
 * callers get either the updated OrganizationDto or a failure instead of an exception.
 * Cancellation is the only error rethrown.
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
    suspend fun changeOrganizationStatus(
        organizationId: String,
        status: OrganizationStatus,
        reason: String = "",
    ): Result<OrganizationDto> =
        try {
            val response =
                client.post("$baseUrl/api/admin/organizations/$organizationId/status") {
                    contentType(ContentType.Application.Json)
                    optioAppHeaders(this)
                    // Each credential is added only when present; with neither token set, the
                    // request goes out without auth headers.
                    adminToken?.let { header("X-Api-Token", it) }
                    OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                    setBody(ChangeOrganizationStatusRequest(status, reason))
                }

            // A 404, for example, makes readFailure's value get thrown here, then caught below and
            // returned as a failure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<OrganizationDto>())
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates rather than being turned into a
            // failed Result.
            throw error
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
}
