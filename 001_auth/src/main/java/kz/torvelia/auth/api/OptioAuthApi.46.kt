/*
 * Wraps two calls to an auth HTTP service in Result: a health check and a paged admin audit-log
 * query. Both send optioAppHeaders and treat any status outside 200..299 as a failure read from
 * the response. The health check sorts its failures into timeout or connection errors by their
 * root cause. The audit-log call adds credentials and maps failures itself, rethrowing coroutine
 * cancellation.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String = OptioDefaults.BaseUrl,
    private val adminToken: String? = null,
    private val client: HttpClient = OptioClients.main(),
) {
    suspend fun getAuthHealth(): Result<AuthHealthDto> = runCatching {
        val response = client.get(baseUrl.apiUrl("api/health")) {
            optioAppHeaders()
        }
        // Throwing here lets runCatching capture the response failure like any transport error.
        if (response.status.value !in 200..299) throw response.readFailure()
        response.body()
    }.mapRuntimeFailure { error ->
        val cause = error.rootCause()
        // A cause counts as a timeout by its type or by a message containing "timeout" in any
        // case, so "Read Timeout" yields TimeoutRequestException; a null cause yields
        // NetworkConnectionException.
        if (
            cause is ConnectTimeoutException ||
            cause is HttpRequestTimeoutException ||
            cause?.message?.contains("timeout", ignoreCase = true) == true
        ) {
            TimeoutRequestException(cause)
        } else {
            NetworkConnectionException(cause)
        }
    }

    suspend fun getAdminAuditLog(
        organizationId: String = "",
        userId: String = "",
        branchId: String = "",
        action: String = "",
        result: String = "",
        query: String = "",
        dateFrom: Long? = null,
        dateTo: Long? = null,
        limit: Int = 100,
        offset: Int = 0,
    ): Result<AdminAuditLogPageDto> {
        // Blank text filters are omitted, and dates are sent as raw numbers. Limit is clamped to
        // 1..500 (0 becomes 1, 1000 becomes 500) and a negative offset becomes 0. The query
        // therefore always has at least limit and offset.
        val queryParams = listOfNotNull(
            organizationId.takeIf { it.isNotBlank() }?.let { "organizationId=${it.encodeURLParameter()}" },
            userId.takeIf { it.isNotBlank() }?.let { "userId=${it.encodeURLParameter()}" },
            branchId.takeIf { it.isNotBlank() }?.let { "branchId=${it.encodeURLParameter()}" },
            action.takeIf { it.isNotBlank() }?.let { "action=${it.encodeURLParameter()}" },
            result.takeIf { it.isNotBlank() }?.let { "result=${it.encodeURLParameter()}" },
            query.takeIf { it.isNotBlank() }?.let { "query=${it.encodeURLParameter()}" },
            dateFrom?.let { "dateFrom=$it" },
            dateTo?.let { "dateTo=$it" },
            "limit=${limit.coerceIn(1, 500)}",
            "offset=${offset.coerceAtLeast(0)}",
        ).joinToString("&")
        val path = "/api/admin/audit-log?$queryParams"
        return try {
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                // The admin header is sent only when a token was given, and it can go alongside
                // the session bearer token.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { token -> bearerAuth(token) }
            }
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<AdminAuditLogPageDto>())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: ClientRequestException) {
            // 4xx responses are turned into auth failures
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }
}
