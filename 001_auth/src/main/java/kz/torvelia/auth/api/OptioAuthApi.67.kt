/*
 * Posts a billing charge request as JSON to the admin endpoint and returns a Result holding either
 * the decoded charge result or the failure, so callers never see an exception except cancellation.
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
    private val client: HttpClient
) {

    /** Runs the daily access charge for a branch user through the admin billing endpoint. */
    suspend fun runDailyAccessCharge(
        organizationId: String,
        branchId: String,
        userId: String,
        dryRun: Boolean,
        idempotencyKey: String
    ): Result<BillingChargeRunResultDto> {
        val request = BillingChargeRunRequest(branchId, userId, dryRun, idempotencyKey)
        return try {
            val response = client.post(baseUrl + "/api/admin/organizations/$organizationId/billing/charge") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // The admin token header is sent only when one was configured, and the bearer
                // token is read from the current session context at call time, so with no session
                // no bearer token is sent.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(request)
            }
            // Non-2xx responses are turned into a backend failure.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<BillingChargeRunResultDto>())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still works, since the Throwable
            // catch below would otherwise turn it into a failure.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor's client and server response exceptions keep their response, which
            // toAuthFailure turns into the failure value.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Any other error, such as a body decoding error, is returned unchanged as the
            // failure.
            Result.failure(e)
        }
    }

}
