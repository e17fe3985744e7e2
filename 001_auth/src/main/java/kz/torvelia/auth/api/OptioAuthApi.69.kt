/*
 * Sends a branch balance top-up to the admin billing API and returns the updated account as a
 * Result. The HTTP client and the optional API token are built once from the platform context when
 * the class is created. The session bearer token is read again on every call, so each request uses
 * the current session.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    context: PlatformContext,
    baseUrl: String = OPTIO_API_BASE_URL,
) {
    private val baseUrl: String = baseUrl
    /**
     * Read only once; when it is null, no X-Api-Token header is ever sent.
     */
    private val adminToken: String? = OptioRuntimeConfig.apiToken(context)
    private val client: HttpClient = createOptioHttpClient(context)

    // Posts a top-up for a branch balance; HTTP error responses are mapped to auth failures,
    // other errors are returned as failures and cancellation is rethrown.
    suspend fun topUpBranchBalance(
        organizationId: String,
        branchId: String,
        amountTenge: Long,
        comment: String = "",
        invoiceNumber: String = "",
        idempotencyKey: String = "",
    ): Result<BranchBillingAccountDto> = try {
        // For example, organizationId "o1" and branchId "b2" give
        // "/api/admin/organizations/o1/billing/branches/b2/top-up".
        val path = "/api/admin/organizations/$organizationId/billing/branches/$branchId/top-up"
        val response = HttpStatement(
            HttpRequestBuilder().apply {
                url("$baseUrl$path")
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // When there is no session or token, the request goes out without an Authorization
                // header.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(
                    TopUpBalanceRequest(
                        amountTenge,
                        comment,
                        branchId,
                        invoiceNumber,
                        idempotencyKey,
                    ),
                )
                method = HttpMethod.Post
            },
            client,
        ).execute()
        val status = response.status.value
        // Whatever readFailure builds is thrown here and caught by the handlers below, so a
        // non-2xx status still ends as a failed Result.
        if (status !in 200..299) throw response.readFailure()
        Result.success(response.call.body<BranchBillingAccountDto>())
    } catch (e: CancellationException) {
        // This catch must come before the Throwable catch so coroutine cancellation propagates
        // instead of becoming a failed Result.
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
