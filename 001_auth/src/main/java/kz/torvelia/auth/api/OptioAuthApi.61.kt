/*
 * Fetches one organization's admin overview and returns it as a Result, with cancellation as the
 * only exception that escapes. The request carries the app headers, an optional admin token and
 * the current session's bearer token.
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
    // Builds the authorised GET call, maps a non-success status and reads the body,
    // and turns client, server and other failures into a Result.
    suspend fun getAdminOrganization360(organizationId: String): Result<AdminOrganization360Dto> =
        try {
            val response = client.get("$baseUrl/api/admin/organizations/$organizationId/overview") {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // Reads the session at call time; with no context or token, no bearer header is
                // sent.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // Any status outside 200..299, for example 404, is thrown here and wrapped by the
            // catches below.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<AdminOrganization360Dto>())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            throw e
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
}
