/*
 * Fetches an organization's billing diagnostics from an admin endpoint and returns a Result, so
 * callers get the decoded DTO or a failure instead of an exception; only cancellation is rethrown.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {
    suspend fun getBillingDiagnostics(organizationId: String): Result<BillingDiagnosticsDto> {
        val path = "/api/admin/organizations/$organizationId/billing/diagnostics"
        return try {
            val response: HttpResponse = client.get(baseUrl + path) {
                optioAppHeaders()
                // Each credential is optional: a null admin token or session token leaves out that
                // header.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // A non-2xx status such as 404 is thrown here so that a catch below returns it as a
            // failure.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<BillingDiagnosticsDto>())
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate instead of becoming a failed result
            throw cancelled
        } catch (error: ClientRequestException) {
            // When Ktor validates responses it throws this for 4xx, and the failure is built from
            // the attached response.
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            // Any other error, such as a network or decoding failure, is returned unchanged as a
            // failure.
            Result.failure(error)
        }
    }
}
