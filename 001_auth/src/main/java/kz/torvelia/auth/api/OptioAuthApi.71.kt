/*
 * Sends an admin request setting an organization's daily rate in tenge and returns the branch
 * billing accounts the server sends back. Every outcome becomes a Result except coroutine
 * cancellation, which is rethrown.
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
    suspend fun updateOrganizationDailyRate(organizationId: String, dailyRateTenge: Long): Result<List<BranchBillingAccountDto>> =
        try {
            val response = client.post(baseUrl + "/api/admin/organizations/$organizationId/billing/rate") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The session token is read at call time, so without a stored context or token no
                // Authorization header is sent.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(UpdateOrganizationDailyRateRequest(dailyRateTenge))
            }
            // Error statuses returned without an exception, e.g. 404, throw the failure from
            // readFailure so a catch branch below returns it.
            if (response.status.value !in 200..299) {
                throw readFailure(response)
            }
            Result.success(response.body<List<BranchBillingAccountDto>>())
        } catch (e: CancellationException) {
            // Rethrown so cancelling the calling coroutine propagates instead of becoming a failed
            // Result.
            throw e
        } catch (e: ClientRequestException) {
            // HTTP error responses raised by the client are turned into auth failures
            Result.failure(toAuthFailure(e.response))
        } catch (e: ServerResponseException) {
            Result.failure(toAuthFailure(e.response))
        } catch (e: Throwable) {
            Result.failure(e)
        }
}
