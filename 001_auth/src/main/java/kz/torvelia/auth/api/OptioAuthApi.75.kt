/*
 * Sends one admin support action for an organization employee as a JSON POST and returns the
 * outcome as a Result. Every error except cancellation comes back as a failure rather than being
 * thrown.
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
    suspend fun performAdminUserSupportAction(
        organizationId: String,
        userId: String,
        action: String,
        reason: String,
        durationMinutes: Int,
        idempotencyKey: String,
        sessionId: String = "",
    ): Result<AdminUserSupportActionResultDto> = try {
        val path = "/api/admin/organizations/$organizationId/employees/$userId/support/actions"
        val response = client.post(baseUrl + path) {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            // The X-Api-Token header is added only when adminToken is non-null.
            adminToken?.let { header("X-Api-Token", it) }
            // The bearer token is read from the session store on each call, so without a session
            // token the request carries no Authorization header.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            setBody(AdminUserSupportActionRequest(action, reason, durationMinutes, idempotencyKey, sessionId))
        }
        // Whatever readFailure returns is thrown here, so one of the catch clauses below turns it
        // into a failure.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<AdminUserSupportActionResultDto>())
    } catch (e: CancellationException) {
        // Cancellation is propagated; client and server HTTP errors become auth failures.
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
