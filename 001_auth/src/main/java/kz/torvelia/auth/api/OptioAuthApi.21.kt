/*
 * Fetches role presets over HTTP and wraps the outcome in a Result, mapping HTTP error responses
 * to auth failures.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    /** Role presets, optionally filtered by [BusinessModule]. */
    suspend fun listRolePresets(module: BusinessModule? = null): Result<List<RolePresetDto>> {
        // The module's enum name becomes the query value, so a module named X gives
        // "/api/auth/role-presets?module=X", while null adds no query.
        val path = "/api/auth/role-presets" + (module?.let { "?module=${it.name}" } ?: "")
        return try {
            Result.success(client.get("$baseUrl$path") { optioAppHeaders() }.body<List<RolePresetDto>>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // HTTP error responses are turned into auth failures
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            // Server error responses get the same mapping as client errors.
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Any other error is returned unchanged.
            Result.failure(e)
        }
    }
}
