/*
 * Fetches the admin job center from the server as a Result, so callers get success or failure
 * without exceptions. The request carries the app headers plus whichever admin and session tokens
 * exist, and HTTP errors become the app's auth failures.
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
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {
    suspend fun getAdminJobCenter(): Result<AdminJobCenterDto> = try {
        val response: HttpResponse = client.get("$baseUrl/api/admin/jobs") {
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The session token is read when each request is built, so a newer login takes effect
            // without rebuilding this class.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        // Non-2xx statuses are thrown here so that the catch blocks below build the failure
        // result.
        if (response.status.value !in 200..299) throw response.readFailure()
        Result.success(response.body<AdminJobCenterDto>())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: ClientRequestException) {
        // HTTP error responses are turned into the app's auth failure
        Result.failure(error.response.toAuthFailure())
    } catch (error: ServerResponseException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: Throwable) {
        // Other errors, such as network or decoding failures, are returned unchanged.
        Result.failure(error)
    }
}
