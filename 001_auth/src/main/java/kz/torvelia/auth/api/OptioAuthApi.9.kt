/*
 * Registers an organization by posting the request as JSON to the register endpoint and returns a
 * Result holding a SessionDto. Non-2xx statuses, Ktor response exceptions and parse errors all
 * become failures, while coroutine cancellation is rethrown.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
    private val json: Json,
) {
    suspend fun registerOrganization(request: RegisterOrganizationRequest): Result<SessionDto> = try {
        val response = client.post("$baseUrl/api/auth/register") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            setBody(request)
        }
        // The failure built from the response is thrown so that the catch clauses below turn it
        // into the returned Result.
        if (response.status.value !in 200..299) throw response.readFailure()
        val responseBody = response.bodyAsText()
        val session = try {
            // The response is either wrapped in AuthResponse or is the bare session
            json.decodeFromString<AuthResponse>(responseBody).session
        } catch (e: SerializationException) {
            // If this bare-session decode also fails, its SerializationException reaches the final
            // catch and becomes a failure.
            json.decodeFromString<SessionDto>(responseBody)
        }
        Result.success(session)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        // The response carried by the exception is mapped through toAuthFailure rather than
        // returning the raw Ktor exception.
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

}
