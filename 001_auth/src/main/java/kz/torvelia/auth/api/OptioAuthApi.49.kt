/*
 * Posts an admin alert-rule update as JSON and returns the decoded alert center, or the error,
 * wrapped in a Result. Credentials come from two sources: a fixed admin token given at
 * construction and the current session's bearer token from shared store state.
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
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
    private val adminToken: String? = null,
) {
    suspend fun updateAdminAlertRule(
        request: AdminAlertRuleUpdateRequest
    ): Result<AdminAlertCenterDto> =
        try {
            val response = client.post("$baseUrl/api/admin/alerts") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // The admin header is sent only when a token was supplied.
                adminToken?.let { header("X-Api-Token", it) }
                // The session is read on every call, so a later login or logout takes effect; a
                // missing session or token sends no Authorization header.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(request)
            }
            // Non-success statuses are thrown so they reach the catch branches below instead of
            // being decoded as the DTO.
            if (!response.status.isSuccess()) throw response.readFailure()
            Result.success(response.body<AdminAlertCenterDto>())
        } catch (e: CancellationException) {
            // Cancellation is never turned into a failed result.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor raises these for 4xx and 5xx responses when response validation is on; both are
            // mapped from the carried response.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Any other error, such as a network or decoding failure, becomes a failed Result
            // instead of propagating.
            Result.failure(e)
        }
}
