/*
 * Fetches the department list for the current session, optionally narrowed to one branch, and
 * returns it wrapped in a Result so callers never see exceptions except cancellation.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient
) {
    suspend fun listDepartments(branchId: String? = null): Result<List<DepartmentDto>> {
        // A null or blank branchId leaves out the query: "b1" gives
        // "/api/departments?branchId=b1", while "" gives "/api/departments".
        val path = "/api/departments${branchId?.takeIf { it.isNotBlank() }?.let { "?branchId=$it" }.orEmpty()}"
        return try {
            // A missing token is thrown inside the try, so it becomes a failed Result.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                bearerAuth(token)
            }
            // Non-2xx responses are turned into a backend failure and reported as a failed result
            if (response.status.value !in 200..299) {
                throw readFailure(response)
            }
            Result.success(response.body<List<DepartmentDto>>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            Result.failure(toAuthFailure(e.response))
        } catch (e: ServerResponseException) {
            Result.failure(toAuthFailure(e.response))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
