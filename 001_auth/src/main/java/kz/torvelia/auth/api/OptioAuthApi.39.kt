/*
 * Posts a business movement document to the backend as JSON, authenticated with the bearer token
 * of the current session, and wraps the outcome in a Result. Any failure other than coroutine
 * cancellation becomes a failed Result rather than escaping to the caller.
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

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    suspend fun createMovementDocument(
        request: CreateBusinessMovementDocumentRequest,
    ): Result<BusinessMovementDocumentDto> {
        val path = "/api/movement-documents"
        return try {
            // With no session token, error throws IllegalStateException before any request goes
            // out, and the final Throwable handler turns it into a failure.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.post("$baseUrl$path") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            // Only 200 through 299 count as success; a 404, for example, is thrown via
            // readFailure.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<BusinessMovementDocumentDto>())
        } catch (e: CancellationException) {
            // Cancellation is never turned into a failed result.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor raises this for 4xx responses when the client validates responses, so the
            // failure is rebuilt from the attached response.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Covers body parsing errors, network errors and the missing-token case.
            Result.failure(e)
        }
    }
}
