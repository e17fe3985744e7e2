/*
 * Fetches one page of organizations from the admin endpoint by building a query string from the
 * filters. The request carries the app headers, the admin token and the current session's bearer
 * token, and the decoded page or any failure comes back as a Result.
 */
package kz.torvelia.auth.api

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.HttpClient
import io.ktor.http.encodeURLParameter
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

actual class OptioAuthApi(
    private val baseUrl: String = DEFAULT_BACKEND_BASE_URL
) {
    private val adminToken = BackendApiConfig.adminToken
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                prettyPrint = false
                // Unknown fields make decoding fail, which reaches the Throwable branch as a
                // failure, while explicitNulls = false lets absent fields decode as null.
                ignoreUnknownKeys = false
                explicitNulls = false
                isLenient = true
            })
        }
    }

    // Non-2xx statuses fail with readFailure; client and server errors are mapped with toAuthFailure.
    suspend fun getAdminOrganizationPage(
        status: OrganizationStatus? = null,
        businessType: BusinessType? = null,
        module: BusinessModule? = null,
        query: String = "",
        sort: String = "name",
        ascending: Boolean = true,
        limit: Int = 50,
        offset: Int = 0
    ): Result<AdminOrganizationPageDto> {
        // Null filters and a blank query are dropped, and text values are URL-encoded; for
        // example, status ACTIVE and query "a b" with defaults give
        // status=ACTIVE&query=a%20b&sort=name&direction=asc&limit=50&offset=0.
        val parameters = listOfNotNull(
            status?.let { "status=${it.name}" },
            businessType?.let { "businessType=${it.name}" },
            module?.let { "module=${it.name}" },
            query.takeIf { it.isNotBlank() }?.let { "query=${it.encodeURLParameter()}" },
            "sort=${sort.encodeURLParameter()}",
            "direction=${if (ascending) "asc" else "desc"}",
            "limit=$limit",
            "offset=$offset"
        ).joinToString("&")
        val path = "/api/admin/organizations/page?$parameters"
        return try {
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The session token is read on every call, so the latest session is used; with no
                // session, no Authorization header is sent.
                OptioSessionStore.context.value?.token?.let { token -> bearerAuth(token) }
            }
            // This check runs before decoding so that an error body is never parsed as the page
            // DTO.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<AdminOrganizationPageDto>())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

}
