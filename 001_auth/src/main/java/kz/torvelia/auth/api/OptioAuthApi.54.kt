/*
 * Uploads an import-center file to the admin import endpoint as a multipart POST and returns the
 * parsed table or a failure. Credentials come from the optional admin token and the current
 * session token. Every error except cancellation ends up wrapped in a Result.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {

    suspend fun uploadImportCenterFile(
        organizationId: String,
        entityType: String,
        file: ImportCenterFilePayload,
    ): Result<ImportCenterNormalizedTableDto> = try {
        // Both query values are URL-encoded, so an ID containing characters such as & or spaces
        // cannot break the query string.
        val url = "$baseUrl/api/admin/import/upload?organizationId=${organizationId.encodeURLParameter()}&entityType=${entityType.encodeURLParameter()}"

        val response = client.prepareRequest {
            url(url)
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The session token is read while the request is built, so each call uses whatever
            // session is current at that moment.
            OptioSessionStore.context.value?.token?.let { token ->
                bearerAuth(token)
            }

            setBody(
                MultiPartFormDataContent(
                    formData {
                        uploadImportCenterFileFormData(file, this)
                    },
                ),
            )

            method = HttpMethod.Post
        }.execute()

        // Any status outside 2xx is thrown here, and the catch blocks below turn it into a failed
        // result.
        if (response.status.value !in 200..299) throw response.readFailure()

        Result.success(response.body<ImportCenterNormalizedTableDto>())
    } catch (e: CancellationException) {
        // Cancellation is propagated instead of being wrapped into a failed result.
        throw e
    } catch (e: ClientRequestException) {
        // Ktor's 4xx and 5xx exceptions carry the response, so both are mapped through the same
        // failure conversion.
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        // Network, serialization and other unexpected errors become failed results instead of
        // escaping the call.
        Result.failure(e)
    }

}
