/*
 * Sends an admin balance top-up for an organization over Ktor and maps the outcome to a Result.
 * Each call builds a JSON body, adds the app headers, the admin token and the current session's
 * bearer token when present, then decodes an OrganizationDto or a failure.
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

/**
 * A null adminToken means requests go out without the X-Api-Token header.
 */
class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {
    // Posts a balance top-up to the admin organization endpoint and turns the response, or any failure, into a Result.
    suspend fun topUpBalance(
        organizationId: String,
        amountTenge: Long,
        comment: String = "",
        branchId: String = "",
        invoiceNumber: String = "",
        idempotencyKey: String = "",
    ): Result<OrganizationDto> {
        val path = "/api/admin/organizations/$organizationId/balance/top-up"
        val request = TopUpBalanceRequest(amountTenge, comment, branchId, invoiceNumber, idempotencyKey)
        return try {
            val response = client.post(baseUrl + path) {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                adminToken?.let { token ->
                    header("X-Api-Token", token)
                }
                // The session token is read at request time, so each call uses whichever session
                // is current, and no bearer header is sent without one.
                OptioSessionStore.context.value?.token?.let { token ->
                    bearerAuth(token)
                }
                setBody(request)
            }
            // Non-2xx responses are turned into the backend's error and reported as a failure.
            if (response.status.value !in 200..299) {
                throw readFailure(response)
            }
            Result.success(response.body<OrganizationDto>())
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
