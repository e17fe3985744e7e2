/*
 * Fetches one employee's support state with an admin GET, sending app headers, an optional admin
 * token and the current session's bearer token.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {

    // Fetches the support state of an organization employee; HTTP errors become failed results,
    // cancellation is rethrown.
    suspend fun getAdminUserSupportState(
        organizationId: String,
        userId: String,
    ): Result<AdminUserSupportStateDto> = try {
        val response = client.get(baseUrl + "/api/admin/organizations/$organizationId/employees/$userId/support") {
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The session is read on each call, so with no session context or token the request
            // goes out without an Authorization header.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        // Non-2xx statuses are thrown here so they reach the catch blocks below and come back as a
        // failed Result.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<AdminUserSupportStateDto>())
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
