/*
 * Sends login requests to the auth service through a shared Ktor client and turns every outcome
 * into a Result rather than throwing. The Json instance is used only to decode a 409 body that was
 * first read as text; other successful replies go through the client's own body conversion.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
    private val json: Json,
) {
    // Posts the credentials and maps the HTTP outcome to a Result. A 409 reply is accepted
    // when it asks for an organization or branch selection.
    suspend fun login(request: LoginRequest): Result<LoginResponse> =
        try {
            val response = client.post("$baseUrl/api/auth/login") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                header("X-Optio-Temporary-Password", "1")
                setBody(request)
            }
            // A 409 whose body fails to parse, or sets neither selection flag, becomes a failure
            // built from the raw text.
            val loginResponse = if (response.status == HttpStatusCode.Conflict) {
                val raw = response.bodyAsText()
                val parsed = runCatching {
                    json.decodeFromString(LoginResponse.serializer(), raw)
                }.getOrNull()
                if (parsed == null || (!parsed.requiresOrganizationSelection && !parsed.requiresBranchSelection)) {
                    throw readFailure(response, raw)
                }
                parsed
            } else {
                // Other non-2xx statuses, such as 401, fail here whenever the client has not
                // already thrown for them.
                if (response.status.value !in 200..299) throw readFailure(response)
                response.body<LoginResponse>()
            }
            Result.success(loginResponse)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            Result.failure(toAuthFailure(e.response))
        } catch (e: ServerResponseException) {
            Result.failure(toAuthFailure(e.response))
        } catch (e: Throwable) {
            Result.failure(e)
        }
}
