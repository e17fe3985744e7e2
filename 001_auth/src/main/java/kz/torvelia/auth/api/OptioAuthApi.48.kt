/*
 * Fetches the admin alert center and wraps it in a Result, so every failure except cancellation
 * comes back as a value.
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

class OptioAuthApi(private val baseUrl: String, private val adminToken: String? = null) {
    private val client = HttpClient { }

    /** Admin use: get alert center from backend (GET /api/admin/alerts). */
    suspend fun getAdminAlertCenter(): Result<AdminAlertCenterDto> = try {
        val response = client.get("$baseUrl/api/admin/alerts") {
            optioAppHeaders()
            // Either header is skipped when its token is null, so the request may carry both, one
            // or neither.
            adminToken?.let { header("X-Api-Token", it) }
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        // A non-2xx status is thrown rather than returned, so the catches below turn it into a
        // failed Result.
        if (response.status.value !in 200..299) throw response.readFailure()
        Result.success(response.body<AdminAlertCenterDto>())
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being swallowed by the
        // Throwable catch.
        throw e
    } catch (e: ClientRequestException) {
        // HTTP error responses are mapped to an auth failure
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
