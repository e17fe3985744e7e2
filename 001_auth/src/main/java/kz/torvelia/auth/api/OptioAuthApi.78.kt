/*
 * Posts a TOTP recovery begin request for one employee of an organization and turns every outcome
 * into a Result rather than throwing. Non-2xx statuses become a failure via readFailure, client or
 * server exceptions carrying a response go through toAuthFailure, and cancellation alone escapes.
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

// This file shows part of the class OptioAuthApi. This part holds beginTotpRecovery,
// which posts a TOTP recovery begin request and maps the response or any failure to a Result.
// Used here, declared in other parts:
//   private suspend fun toAuthFailure(response: HttpResponse): Throwable
//   private suspend fun readFailure(response: HttpResponse): BackendApiException
class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String? = null,
    private val client: HttpClient = OptioHttpClient.client
) {

    suspend fun beginTotpRecovery(
        org: String,
        user: String,
        request: TotpRecoveryBeginRequest
    ): Result<TotpRecoverySetupDto> {
        return try {
            val path = "/api/admin/organizations/$org/employees/$user/totp-recovery/begin"
            val response = client.post(baseUrl + path) {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // Both credentials may be sent together: the admin token header when configured
                // and the current session's bearer token when one exists; with neither, the
                // request carries no credentials.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { employeeToken ->
                    bearerAuth(employeeToken)
                }
                setBody(request)
            }

            // A 404 goes to readFailure, and the thrown exception is caught below as a plain
            // Throwable and returned as a failure.
            if (response.status.value !in 200..299) {
                throw readFailure(response)
            }

            Result.success(response.body<TotpRecoverySetupDto>())
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            throw error
        } catch (error: ClientRequestException) {
            Result.failure(toAuthFailure(error.response))
        } catch (error: ServerResponseException) {
            Result.failure(toAuthFailure(error.response))
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

}
