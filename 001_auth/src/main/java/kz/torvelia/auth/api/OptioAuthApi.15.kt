/*
 * Posts an integration credential as JSON to the backend, authenticated with the current session's
 * bearer token, and returns the decoded credential or the error as a Result. Every failure path,
 * including a missing token and non-success statuses, ends in Result.failure, while coroutine
 * cancellation is rethrown.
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
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient
) {

    suspend fun saveIntegrationCredential(request: UpsertIntegrationCredentialRequest): Result<IntegrationCredentialDto> =
        try {
            // Without a session token this throws IllegalStateException before any request is
            // sent, and the last catch turns it into a failure.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.post("$baseUrl/api/integrations/credentials") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            if (!response.status.isSuccess()) {
                throw response.readFailure()
            }
            Result.success(response.body<IntegrationCredentialDto>())
        } catch (e: CancellationException) {
            // Cancellation is never turned into a failed result.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor raises these for 4xx and 5xx replies when response validation is on, and both
            // become failures built from the response.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }

}
