/*
 * Fetches the admin user list and returns it as a Result, so callers get failures as values while
 * cancellation still propagates. Each request carries the app headers, the optional admin token
 * and the current session bearer.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Client for Optio auth methods. Admin calls carry the session bearer and X-Api-Token.
 */
class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {
    suspend fun listAdminUsers(): Result<List<AdminUserDto>> = try {
        val response = client.get("$baseUrl/api/admin/users") {
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The session token is read on every call, so a later login applies without rebuilding
            // the client; with no session, no bearer is sent.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        // A non-success status is turned into an exception here, so it reaches the same catch
        // chain as transport errors.
        if (!response.status.isSuccess()) throw response.readFailure()
        Result.success(response.body<List<AdminUserDto>>())
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of becoming a failed result.
        throw e
    } catch (e: ClientRequestException) {
        // Ktor throws this for 4xx responses when the client validates responses.
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        // Any other error, such as a body that fails to deserialize, is returned as it is.
        Result.failure(e)
    }

}
