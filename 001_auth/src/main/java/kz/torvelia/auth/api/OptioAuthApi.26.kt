/*
 * Sends an authenticated DELETE for one role and returns the decoded RoleDto, or any failure
 * except cancellation, as a Result instead of throwing.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    suspend fun deleteRole(roleId: String): Result<RoleDto> =
        try {
            // With no session token, nothing is sent and the error ends as a failed Result in the
            // last catch.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response =
                client.delete("$baseUrl/api/roles/${roleId.pathSegment()}") {
                    optioAppHeaders()
                    bearerAuth(token)
                }
            // Any non-2xx status, such as 404, becomes a thrown failure, so every error path
            // leaves through the catch blocks.
            if (response.status.value !in 200..299)
                throw response.readFailure()
            Result.success(response.body<RoleDto>())
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: ClientRequestException) {
            Result.failure(throwable.response.toAuthFailure())
        } catch (throwable: ServerResponseException) {
            Result.failure(throwable.response.toAuthFailure())
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
}
