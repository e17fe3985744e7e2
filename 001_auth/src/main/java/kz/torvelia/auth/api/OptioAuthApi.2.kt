/*
 * Performs one authenticated GET for a metrics snapshot and turns every outcome into a Result. The
 * request carries app headers, an optional admin token and the current session's bearer token.
 * Non-2xx statuses and thrown HTTP exceptions become failures, while coroutine cancellation
 * escapes.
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
     * Fetches the metrics snapshot. Client and server HTTP errors are mapped to
     * auth failures; cancellation is rethrown.
     */
    suspend fun observability(): Result<ObservabilitySnapshotDto> {
        val path = "/api/metrics"
        // runCatching also catches cancellation, so the fold below rethrows it to keep the
        // caller's coroutine cancellable.
        return runCatching {
            val response = client.get("$baseUrl$path") {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The bearer header is added only when the shared session store currently holds a
                // context with a token.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // A status such as 404 that reaches this check is thrown as readFailure's exception,
            // and the fold then returns that exception as the failure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            response.body<ObservabilitySnapshotDto>()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { error ->
                when (error) {
                    is CancellationException -> throw error
                    is ClientRequestException -> Result.failure(error.response.toAuthFailure())
                    is ServerResponseException -> Result.failure(error.response.toAuthFailure())
                    else -> Result.failure(error)
                }
            },
        )
    }

}
