// Stand-in for the product's backend, written from the client code: health, readiness, metrics, app-update policy, client errors.
package kz.torvelia.stub.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlin.math.absoluteValue
import kz.torvelia.auth.api.AppUpdatePolicyDto
import kz.torvelia.auth.api.AuthHealthDto
import kz.torvelia.auth.api.BackendHealthCheckDto
import kz.torvelia.auth.api.BackendHealthDto
import kz.torvelia.auth.api.BackendReadinessCheckDto
import kz.torvelia.auth.api.BackendReadinessDto
import kz.torvelia.auth.api.ClientErrorReportRequest
import kz.torvelia.auth.api.ClientErrorReportResponse
import kz.torvelia.auth.api.ObservabilityMetricDto
import kz.torvelia.auth.api.ObservabilitySnapshotDto

private const val SERVICE = "optio-backend-stub"

fun Route.platformRoutes() {
    get("/health") {
        val dto = withState {
            val t = now()
            BackendHealthDto(
                status = "UP",
                service = SERVICE,
                timestamp = t,
                uptimeMs = t - startedAt,
                checks = listOf(
                    BackendHealthCheckDto("state", "UP", message = "${organizations.size} organizations, ${users.size} users in memory"),
                    BackendHealthCheckDto("sessions", "UP", message = "${sessions.values.count { it.expiresAt > t }} active sessions"),
                ),
            )
        }
        call.respond(dto)
    }

    get("/ready") {
        val dto = withState {
            val empty = organizations.isEmpty()
            BackendReadinessDto(
                status = "READY",
                service = SERVICE,
                environment = "stub",
                demoSeedRequired = empty,
                generatedAt = now(),
                checks = listOf(
                    BackendReadinessCheckDto("state", true, "In-memory state is available"),
                    BackendReadinessCheckDto("data", !empty, if (empty) "No organizations yet" else "${organizations.size} organizations"),
                ),
                nextActions = if (empty) listOf("Register an organization or load demo data (POST /api/demo/load)") else emptyList(),
            )
        }
        call.respond(dto)
    }

    get("/api/health") {
        call.respond(AuthHealthDto(status = "UP", service = "auth", timestamp = now()))
    }

    get("/api/metrics") {
        if (call.sessionOrNull() == null) call.requireAdmin()
        val dto = withState {
            val t = now()
            ObservabilitySnapshotDto(
                startedAt = startedAt,
                uptimeMs = t - startedAt,
                totalRequests = totalRequests,
                errorResponses = errorResponses,
                clientErrors = clientErrors.size.toLong(),
                routes = requestCounts.map { (key, c) ->
                    ObservabilityMetricDto(
                        method = key.substringBefore(' '),
                        route = key.substringAfter(' '),
                        requests = c[0],
                        errors = c[1],
                        averageDurationMs = if (c[0] > 0) c[2] / c[0] else 0,
                        maxDurationMs = c[3],
                    )
                },
                latestClientErrorIds = clientErrors.takeLast(10).reversed().map { it.id },
                activeHttpRequests = activeRequests,
                activeSessions = sessions.values.count { it.expiresAt > t },
            )
        }
        call.respond(dto)
    }

    get("/api/app-update-policy") {
        val q = call.request.queryParameters
        val platform = q["platform"].orEmpty().trim().lowercase()
        val build = q["build"]?.toIntOrNull()
            ?: throw StubHttpException(HttpStatusCode.BadRequest, "BUILD_REQUIRED", "Query parameter build must be a number")
        val version = q["version"].orEmpty()
        val audience = q["audience"].orEmpty()
        val dto = withState {
            val policy = releasePolicies[platform]
                ?: throw StubHttpException(HttpStatusCode.NotFound, "PLATFORM_UNKNOWN", "No release policy for platform '$platform'")
            versionSightings["$platform|$audience"] = VersionSighting(platform, version, build, audience, now())
            val inRollout = policy.rolloutPercentage >= 100 || audience.hashCode().absoluteValue % 100 < policy.rolloutPercentage
            val force = policy.forceUpdateEnabled && build < policy.minimumSupportedBuild
            val recommended = !force && build < policy.currentBuild && inRollout
            AppUpdatePolicyDto(
                platform = platform,
                currentBuild = build,
                minimumSupportedBuild = policy.minimumSupportedBuild,
                latestBuild = policy.currentBuild,
                forceUpdate = force,
                recommendedUpdate = recommended,
                updateUrl = policy.updateUrl,
                message = when {
                    force -> "Build $build is no longer supported; update to ${policy.currentVersion} (build ${policy.currentBuild})."
                    recommended -> "Version ${policy.currentVersion} (build ${policy.currentBuild}) is available."
                    else -> "Build $build is supported."
                },
            )
        }
        call.respond(dto)
    }

    post("/api/client-errors") {
        val report = call.receive<ClientErrorReportRequest>()
        if (report.message.isBlank()) throw StubHttpException(HttpStatusCode.BadRequest, "MESSAGE_REQUIRED", "Error message is required")
        val userId = call.sessionOrNull()?.userId
        val requestId = report.requestId?.takeIf { it.isNotBlank() } ?: call.request.headers["X-Request-Id"] ?: newId("request")
        val entry = withState {
            ClientErrorEntry(newId("client-error"), report, userId, now()).also { clientErrors += it }
        }
        println("[stub] client error ${entry.id} from ${report.platform} ${report.screen}: ${report.message}")
        call.respond(ClientErrorReportResponse(accepted = true, requestId = requestId, errorId = entry.id))
    }
}
