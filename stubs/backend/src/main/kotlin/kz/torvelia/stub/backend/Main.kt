// Stand-in for the product's backend, written from the client code: server start, JSON, errors and routing.
package kz.torvelia.stub.backend

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationStarted
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.ResponseSent
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.util.AttributeKey
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kz.torvelia.auth.api.ApiError

/** Settings: system property first, then environment variable, then the default. */
object StubSettings {
    val port: Int = (System.getProperty("stub.port") ?: System.getenv("STUB_PORT"))?.toIntOrNull() ?: 8080
    val adminToken: String = System.getProperty("stub.adminToken") ?: System.getenv("STUB_ADMIN_TOKEN") ?: "stub-admin-token"
    /** When true, a confirmed e-mail registration answers with a TOTP setup challenge instead of a session. */
    val registrationTotp: Boolean = (System.getProperty("stub.registrationTotp") ?: System.getenv("STUB_REGISTRATION_TOTP")).toBoolean()
}

/** The JSON settings of the server (unknown keys ignored, defaults written). */
val stubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** Path with id-like segments (any containing a digit) folded to `{id}`, so metrics group by route. */
private fun routeKey(method: String, path: String): String =
    method + " " + path.split('/').joinToString("/") { if (it.any(Char::isDigit)) "{id}" else it }

private val startedAtKey = AttributeKey<Long>("stub.startedAt")

/** Counts every request and its status and duration for `/api/metrics`. */
private val RequestCounter = createApplicationPlugin("RequestCounter") {
    onCall { call ->
        call.attributes.put(startedAtKey, System.nanoTime())
        withState { activeRequests++ }
    }
    on(ResponseSent) { call ->
        val tookMs = (System.nanoTime() - (call.attributes.getOrNull(startedAtKey) ?: System.nanoTime())) / 1_000_000
        val status = call.response.status()?.value ?: 200
        val key = routeKey(call.request.httpMethod.value, call.request.path())
        withState {
            activeRequests = (activeRequests - 1).coerceAtLeast(0)
            totalRequests++
            if (status >= 400) errorResponses++
            val counts = requestCounts.getOrPut(key) { LongArray(4) }
            counts[0]++
            if (status >= 400) counts[1]++
            counts[2] += tookMs
            counts[3] = maxOf(counts[3], tookMs)
        }
    }
}

fun main() {
    StubState.adminToken = StubSettings.adminToken
    embeddedServer(CIO, host = "127.0.0.1", port = StubSettings.port) {
        monitor.subscribe(ApplicationStarted) {
            println("Backend stand-in listening on http://127.0.0.1:${StubSettings.port} (admin token from stub.adminToken / STUB_ADMIN_TOKEN)")
        }
        install(ContentNegotiation) {
            json(stubJson)
        }
        install(StatusPages) {
            exception<StubHttpException> { call, cause ->
                call.respond(cause.status, ApiError(cause.message ?: cause.code, cause.code))
            }
            exception<BadRequestException> { call, cause ->
                call.respond(HttpStatusCode.BadRequest, ApiError(cause.rootCause().message ?: "Bad request", "BAD_REQUEST"))
            }
            exception<SerializationException> { call, cause ->
                call.respond(HttpStatusCode.BadRequest, ApiError(cause.message ?: "Bad request", "BAD_REQUEST"))
            }
            exception<Throwable> { call, cause ->
                cause.printStackTrace()
                call.respond(HttpStatusCode.InternalServerError, ApiError(cause.message ?: "Internal error", "INTERNAL_ERROR"))
            }
        }
        install(RequestCounter)
        routing {
            platformRoutes()
            authRoutes()
            adminUserRoutes()
            adminOrganizationRoutes()
            adminOpsRoutes()
            billingRoutes()
            workspaceRoutes()
            tradeRoutes()
            importRoutes()
        }
    }.start(wait = true)
}

private fun Throwable.rootCause(): Throwable = generateSequence(this) { it.cause }.last()
