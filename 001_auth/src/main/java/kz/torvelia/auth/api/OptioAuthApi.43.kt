/*
 * Calls one admin endpoint through an injected Ktor client, mapping the outcome to a Result; the
 * session store is read on each call for the bearer token.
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
    /**
     * Fetches the organizations from the admin "active-ip-too" endpoint, sending the app
     * headers, the admin token and the session bearer token when present. Non-2xx responses
     * and errors become a failed Result; cancellation is rethrown.
     */
    suspend fun listActiveIpToo(): Result<List<OrganizationDto>> =
        try {
            val response = client.get("$baseUrl/api/admin/organizations/active-ip-too") {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // A null context or token only omits the Authorization header.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // Covers clients that don't throw on error statuses; e.g. a 404 throws readFailure's
            // value, which the catches below wrap.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<List<OrganizationDto>>())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            throw e
        } catch (e: ClientRequestException) {
            // Reached when the client itself throws on 4xx; 5xx goes to the next branch.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
}
