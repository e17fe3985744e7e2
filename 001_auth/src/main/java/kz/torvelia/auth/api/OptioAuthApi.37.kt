/*
 * Fetches stock balances for the current session: it reads the token from OptioSessionStore, sends
 * an authenticated GET under baseUrl and returns the decoded list or the error inside a Result.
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
    private val client: HttpClient,
) {

    // Authenticated GET of the stock balances. A non-2xx status and any error become a failed
    // Result; Ktor's client/server response errors are mapped through toAuthFailure. Cancellation
    // is rethrown.
    suspend fun listStockBalances(): Result<List<StockBalanceDto>> = try {
        // error() throws IllegalStateException, which the final catch turns into a failed Result,
        // so no request is sent without a session.
        val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
        val response = client.get(baseUrl + "/api/stock-balances") {
            optioAppHeaders()
            bearerAuth(token)
        }
        // For example, a 404 throws what readFailure builds, before any body decoding.
        if (response.status.value !in 200..299) {
            throw readFailure(response)
        }
        Result.success(response.body<List<StockBalanceDto>>())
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
