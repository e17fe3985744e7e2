/*
 * Fetches an organization's branch billing accounts from an admin HTTP endpoint and returns them
 * as a Result rather than throwing. Each request carries the app headers, the admin token when one
 * is configured and the current session's bearer token when present. Error statuses and Ktor
 * client or server exceptions become failed Results, but cancellation still propagates.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient
) {
    suspend fun listBranchBillingAccounts(
        organizationId: String
    ): Result<List<BranchBillingAccountDto>> = try {
        val statement = client.prepareRequest {
            url("$baseUrl/api/admin/organizations/$organizationId/billing/branches")
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The session token is read when the request is built, so a call made without a
            // session goes out with no Authorization header.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            method = HttpMethod.Get
        }
        val response = statement.execute()
        // Non-success statuses are thrown here so the catch blocks turn them into a failed Result
        // instead of decoding an error body as a list.
        if (!response.status.isSuccess()) throw response.readFailure()
        Result.success(response.body<List<BranchBillingAccountDto>>())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

}
