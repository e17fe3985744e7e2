/*
 * Sends an admin request that sets a branch's daily billing rate and returns the updated billing
 * account wrapped in a Result. It builds a JSON POST carrying the admin token and the current
 * session's bearer token, and turns error statuses and exceptions into failed Results instead of
 * throwing.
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
    suspend fun updateBranchDailyRate(
        organizationId: String,
        branchId: String,
        dailyRateTenge: Long,
    ): Result<BranchBillingAccountDto> =
        try {
            val response = client.post("$baseUrl/api/admin/organizations/$organizationId/billing/branches/$branchId/rate") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // Each of these two headers is added only when its token is non-null, so the
                // request can go out with either, both or neither.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(UpdateBranchDailyRateRequest(dailyRateTenge))
            }
            // A status outside 200..299, such as 404, is thrown here so that the catch clauses
            // below turn it into a failed Result.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<BranchBillingAccountDto>())
        } catch (error: CancellationException) {
            // Cancellation is not turned into a failed Result; it stops the calling coroutine.
            throw error
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }

}
