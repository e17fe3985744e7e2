/*
 * Posts a client error report as JSON to the server, with app headers and the current session's
 * bearer token when there is one. The decoded reply or any failure comes back wrapped in a Result.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kz.torvelia.core.platformClientBuild
import kz.torvelia.core.platformClientVersion

// Sends a client error report to the server and maps failures to results.
// Members used here but declared elsewhere in the class:
//   private suspend fun HttpResponse.toAuthFailure(): Throwable
class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {

    /**
     * A build of zero or below counts as missing, so a report with build 0 is sent with
     * platformClientBuild() instead.
     */
    suspend fun reportClientError(request: ClientErrorReportRequest): Result<ClientErrorReportResponse> = try {
        Result.success(
            client.post("$baseUrl/api/client-errors") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // With no stored session context or token, the report is still sent, just without
                // an Authorization header.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                // Fill in blank or missing client metadata from the running app.
                setBody(
                    request.copy(
                        platform = request.platform.ifBlank { optioClientPlatform() },
                        appVersion = request.appVersion.ifBlank { platformClientVersion() },
                        build = request.build.takeIf { it > 0 } ?: platformClientBuild(),
                    ),
                )
            }.body<ClientErrorReportResponse>(),
        )
    } catch (e: CancellationException) {
        // Rethrown ahead of the Throwable catch so coroutine cancellation propagates instead of
        // becoming a failed Result.
        throw e
    } catch (e: ClientRequestException) {
        // Ktor's 4xx and 5xx exceptions carry the response, which toAuthFailure turns into the
        // failure value.
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        // Other errors, such as network or decoding failures, are returned unchanged.
        Result.failure(e)
    }

}
