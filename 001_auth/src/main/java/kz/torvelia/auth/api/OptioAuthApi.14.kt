/*
 * Fetches the integration credentials for the current session over HTTP, authenticated with the
 * session's bearer token, and returns them as a Result. The token is read from OptioSessionStore
 * on each call, so a session must be stored before calling; otherwise the call fails without
 * sending a request.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    // Cancellation is rethrown; HTTP error responses are mapped through toAuthFailure,
    // any other failure is returned as is.
    suspend fun listIntegrationCredentials(): Result<List<IntegrationCredentialDto>> {
        return runCatching {
            // A missing session or token throws IllegalStateException inside runCatching, which
            // the else branch below returns as a failure.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response: HttpResponse = client.get("${baseUrl}/api/integrations/credentials") {
                optioAppHeaders()
                bearerAuth(token)
            }
            // Any status outside 2xx, such as 204 or 404, is thrown as readFailure's result, so
            // the fold below handles it.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            // A body that cannot be decoded as a list also becomes a failed Result.
            response.body<List<IntegrationCredentialDto>>()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { throwable ->
                when (throwable) {
                    is CancellationException -> throw throwable
                    is ClientRequestException -> Result.failure(throwable.response.toAuthFailure())
                    is ServerResponseException -> Result.failure(throwable.response.toAuthFailure())
                    else -> Result.failure(throwable)
                }
            },
        )
    }
}
