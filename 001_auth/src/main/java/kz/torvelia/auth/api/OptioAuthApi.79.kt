/*
 * Posts JSON requests to an auth HTTP API and returns each outcome as a Result instead of
 * throwing. Both methods send the shared app headers. Client and server error exceptions are
 * mapped through toAuthFailure, and cancellation is rethrown. confirmTotpRecovery can authenticate
 * with an admin token and the stored session token, while postAuth saves the returned session into
 * OptioSessionStore.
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
    private val adminToken: String?,
    private val client: HttpClient,
) {
    suspend fun confirmTotpRecovery(
        org: String,
        user: String,
        request: TotpRecoveryConfirmRequest,
    ): Result<TotpRecoveryResultDto> =
        try {
            val response =
                client.post("$baseUrl/api/admin/organizations/$org/employees/$user/totp-recovery/confirm") {
                    contentType(ContentType.Application.Json)
                    optioAppHeaders()
                    // The admin token header is added only when one was configured.
                    adminToken?.let { header("X-Api-Token", it) }
                    // The bearer header is sent only if a session context with a token is
                    // currently stored, otherwise the request goes without it.
                    OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                    setBody(request)
                }
            // A non-2xx status becomes the exception from readFailure, which one of the catch
            // blocks below turns into a failure Result.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<TotpRecoveryResultDto>())
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ClientRequestException) {
            Result.failure(cause.response.toAuthFailure())
        } catch (cause: ServerResponseException) {
            Result.failure(cause.response.toAuthFailure())
        } catch (cause: Throwable) {
            Result.failure(cause)
        }

    private suspend inline fun <reified Request> postAuth(
        path: String,
        request: Request,
    ): Result<SessionDto> =
        try {
            val response =
                client.post("$baseUrl$path") {
                    contentType(ContentType.Application.Json)
                    optioAppHeaders()
                    setBody(request)
                }.body<AuthResponse>()
            // The session is stored before success is returned, and it is not stored if the call
            // fails.
            OptioSessionStore.set(response.session)
            Result.success(response.session)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ClientRequestException) {
            Result.failure(cause.response.toAuthFailure())
        } catch (cause: ServerResponseException) {
            Result.failure(cause.response.toAuthFailure())
        } catch (cause: Throwable) {
            Result.failure(cause)
        }
}
