/*
 * Sends a counterparty upsert to the backend as an authenticated JSON POST and reports the outcome
 * as a Result rather than throwing.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
  suspend fun saveCounterparty(request: UpsertCounterpartyRequest): Result<CounterpartyDto> =
      try {
        // Without a session token, error() throws before any request is made, and the final catch
        // turns it into a failure Result.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")

        val response = client.post {
            url("$baseUrl/api/counterparties")
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }

        // A non-2xx status such as 404 becomes a thrown exception here, so the caller only gets a
        // failure and never a body.
        if (response.status.value !in 200..299) throw response.readFailure()
        Result.success(response.body<CounterpartyDto>())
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
