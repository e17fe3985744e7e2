/*
 * Queries the backend's health and readiness endpoints and returns each outcome as a Result, never
 * throwing except on coroutine cancellation. Ktor client and server response exceptions are mapped
 * through toAuthFailure, and any other error is returned as it is.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import kotlinx.serialization.json.Json
import kz.torvelia.core.httpClient
import java.util.concurrent.CancellationException

private const val APP_UPDATE_POLICY_REQUEST_TIMEOUT_MS = 3_000L
private const val SAVED_SESSION_REQUEST_TIMEOUT_MS = 3_000L

class OptioAuthApi(
	private val baseUrl: String = defaultBackendUrl(),
	private val adminToken: String? = null,
	private val client: HttpClient = httpClient,
	private val json: Json = Json {
		ignoreUnknownKeys = true
	},
	private val appUpdatePolicyRequestTimeoutMillis: Long = APP_UPDATE_POLICY_REQUEST_TIMEOUT_MS,
	private val savedSessionRequestTimeoutMillis: Long = SAVED_SESSION_REQUEST_TIMEOUT_MS,
) {

	fun backendUrl(): String = baseUrl

	// A failure thrown from readFailure is caught by the handlers below, so it is mapped if it is
	// a Ktor response exception and otherwise returned unchanged.
	suspend fun health(): Result<BackendHealthDto> = try {
		val response = client.get("$baseUrl/health")
		// Non-2xx responses are reported as the backend's own failure.
		if (response.status.value !in 200..299) {
			throw response.readFailure()
		}
		Result.success(response.body<BackendHealthDto>())
	} catch (cancelled: CancellationException) {
		throw cancelled
	} catch (error: ClientRequestException) {
		Result.failure(error.response.toAuthFailure())
	} catch (error: ServerResponseException) {
		Result.failure(error.response.toAuthFailure())
	} catch (error: Throwable) {
		Result.failure(error)
	}

	// Unlike health, there is no status check here, so a non-2xx reply fails only if the client
	// throws or the body cannot be decoded.
	suspend fun readiness(): Result<BackendReadinessDto> = try {
		val response = client.get("$baseUrl/ready")
		Result.success(response.body<BackendReadinessDto>())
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
