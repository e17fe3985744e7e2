/*
 * Fetches the organization list from the backend's admin endpoint, optionally filtered by status,
 * business type and module. It returns the list as a Result rather than throwing, except on
 * cancellation.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import java.util.concurrent.CancellationException

internal class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient = optioHttpClient(),
) {

    suspend fun listOrganizations(
        status: OrganizationStatus? = null,
        businessType: BusinessType? = null,
        module: BusinessModule? = null,
    ): Result<List<OrganizationDto>> {
        // Null filters are dropped, so passing only status and module gives
        // status=NAME&module=NAME.
        val params = listOfNotNull(
            status?.let { "status=${it.name}" },
            businessType?.let { "businessType=${it.name}" },
            module?.let { "module=${it.name}" },
        ).joinToString("&")
        // With no filters, the query string and its question mark are left off.
        val path = "/api/admin/organizations" + (params.takeIf { it.isNotBlank() }?.let { "?$it" } ?: "")
        return try {
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The session token is read at call time, so it follows the current session.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // Non-2xx statuses are thrown here and turned into Result.failure by the catches
            // below.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<List<OrganizationDto>>())
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation propagates rather than becoming a failure.
            throw cancelled
        } catch (error: ClientRequestException) {
            // HTTP error responses are mapped through the backend's failure payload
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

}
