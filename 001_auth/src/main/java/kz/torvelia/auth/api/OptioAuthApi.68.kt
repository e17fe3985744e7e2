/*
 * Fetches an organization's billing ledger, filtered by optional criteria, and returns it wrapped
 * in a Result. The query string holds only the filters that were supplied. Each request sends the
 * app headers, an optional admin token and the current session's bearer token, and any error
 * becomes a failed Result.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {

    suspend fun listBranchBillingLedger(
        organizationId: String,
        branchId: String? = null,
        employeeUserId: String? = null,
        operationType: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
        limit: Int? = null,
    ): Result<BranchBillingLedgerDto> {
        // Null or blank filters are dropped and the rest are URL-encoded. The limit is clamped, so
        // 0 becomes 1 and 900 becomes 500.
        val q = listOfNotNull(
            branchId?.takeIf { it.isNotBlank() }?.let { "branchId=${it.encodeURLParameter()}" },
            employeeUserId?.takeIf { it.isNotBlank() }?.let { "employeeUserId=${it.encodeURLParameter()}" },
            operationType?.takeIf { it.isNotBlank() }?.let { "operationType=${it.encodeURLParameter()}" },
            dateFrom?.takeIf { it.isNotBlank() }?.let { "dateFrom=${it.encodeURLParameter()}" },
            dateTo?.takeIf { it.isNotBlank() }?.let { "dateTo=${it.encodeURLParameter()}" },
            limit?.let { "limit=${it.coerceIn(1, 500)}" },
        ).joinToString("&")
        // With no filters the suffix is empty, so the URL never ends in a bare "?".
        val queryPart = q.takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()
        return runCatching {
            val response = client.get("$baseUrl/api/admin/organizations/$organizationId/billing/ledger$queryPart") {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The token is read from the session store each time a request is made. With no
                // session or token, no Authorization header is sent.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // The failure from readFailure is thrown so that runCatching captures it and the fold
            // below maps it like any other error.
            if (!response.status.isSuccess()) throw response.readFailure()
            response.body<BranchBillingLedgerDto>()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e ->
                // HTTP error responses are mapped to auth failures; cancellation is propagated.
                when (e) {
                    is ClientRequestException -> Result.failure(e.response.toAuthFailure())
                    is ServerResponseException -> Result.failure(e.response.toAuthFailure())
                    is CancellationException -> throw e
                    else -> Result.failure(e)
                }
            },
        )
    }
}
