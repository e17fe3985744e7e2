/*
 * Sends a Kaspi QR payment request with the current session's bearer token and returns the decoded
 * payment or the failure as a Result. Non-2xx statuses and Ktor client or server exceptions become
 * failures through readFailure or toAuthFailure.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    suspend fun createKaspiQr(
        request: CreateKaspiQrRequest,
    ): Result<KaspiQrPaymentDto> = try {
        // With no session token, error throws IllegalStateException before any request is sent,
        // and the final catch returns it as a failure.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")
        val response = client.post("$baseUrl/api/payments/kaspi/qr") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }
        // Statuses outside 200..299 become failures even when the client does not throw for them.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<KaspiQrPaymentDto>())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

}
