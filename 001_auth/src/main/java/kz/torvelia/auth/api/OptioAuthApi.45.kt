/*
 * Fetches one page of admin users from the Optio backend over HTTP and returns it as a Result
 * instead of throwing. The query string is built from the filters, the request carries the app
 * headers plus an optional admin token and session bearer token, and every failure except
 * coroutine cancellation becomes Result.failure.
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
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {

    suspend fun getAdminUserPage(
        organizationId: String = "",
        query: String = "",
        role: String = "",
        module: BusinessModule? = null,
        active: Boolean? = null,
        sort: String = "name",
        ascending: Boolean = true,
        limit: Int = 50,
        offset: Int = 0,
    ): Result<AdminUserPageDto> {
        // Blank filters and null values are left out of the query string.
        val parameters = listOfNotNull(
            organizationId.takeIf { it.isNotBlank() }?.let { "organizationId=${it.encodeURLParameter()}" },
            query.takeIf { it.isNotBlank() }?.let { "query=${it.encodeURLParameter()}" },
            role.takeIf { it.isNotBlank() }?.let { "role=${it.encodeURLParameter()}" },
            module?.let { "module=${it.name}" },
            active?.let { "active=$it" },
            "sort=${sort.encodeURLParameter()}",
            "direction=${if (ascending) "asc" else "desc"}",
            "limit=$limit",
            "offset=$offset",
        ).joinToString("&")
        // With all defaults the path is
        // "/api/admin/users/page?sort=name&direction=asc&limit=50&offset=0".
        val path = "/api/admin/users/page?$parameters"
        return try {
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The bearer token is read from the session store on each call, so the current
                // session decides whether one is sent.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // The failure is thrown so that one of the catch blocks below wraps it.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<AdminUserPageDto>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // Ktor raises this for 4xx responses when response validation is on, and toAuthFailure
            // maps it like the 5xx case below.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

}
