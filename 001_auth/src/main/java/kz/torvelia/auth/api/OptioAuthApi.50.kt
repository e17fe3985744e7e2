/*
 * Acknowledges an admin alert over HTTP and returns the updated alert center as a Result.
 * Credentials come from the optional admin token and from the session store's current token, and
 * every failure except cancellation is returned rather than thrown.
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
    private val adminToken: String? = null,
    private val client: HttpClient = defaultAuthHttpClient(),
) {
    suspend fun acknowledgeAdminAlert(eventId: String): Result<AdminAlertCenterDto> {
        val path = "/api/admin/alerts/$eventId/acknowledge"
        return try {
            val response = client.post("$baseUrl$path") {
                contentType(ContentType.Application.Json)
                optioAppHeaders(this)
                // Each credential header is added only when its value is non-null, so a call may
                // go out with neither.
                adminToken?.let { header("X-Api-Token", it) }
                // The session token is read at call time, so each call uses whatever session is
                // current.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(emptyMap<String, String>())
            }
            // Non-2xx responses are turned into a backend failure read from the body.
            if (response.status.value !in 200..299) throw readFailure(response)
            Result.success(response.body<AdminAlertCenterDto>())
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a failed
            // Result.
            throw e
        } catch (e: ClientRequestException) {
            // These exceptions arise only when the client throws on 4xx or 5xx responses; both are
            // mapped from the response through toAuthFailure.
            Result.failure(toAuthFailure(e.response))
        } catch (e: ServerResponseException) {
            Result.failure(toAuthFailure(e.response))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
