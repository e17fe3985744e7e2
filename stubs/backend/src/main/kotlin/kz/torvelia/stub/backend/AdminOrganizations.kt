// Stand-in for the product's backend, written from the client code: admin organizations (list, page, 360 overview, status).
package kz.torvelia.stub.backend

import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kz.torvelia.auth.api.AdminOrganization360Dto
import kz.torvelia.auth.api.AdminOrganizationPageDto
import kz.torvelia.auth.api.AuditLogDto
import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.BusinessType
import kz.torvelia.auth.api.ChangeOrganizationStatusRequest
import kz.torvelia.auth.api.OrganizationModuleDto
import kz.torvelia.auth.api.OrganizationStatus

private inline fun <reified E : Enum<E>> Parameters.enumOrNull(name: String): E? =
    get(name)?.let { value ->
        enumValues<E>().firstOrNull { it.name == value }
            ?: throw StubHttpException(HttpStatusCode.BadRequest, "INVALID_${name.uppercase()}", "Unknown $name '$value'")
    }

private fun StubState.filteredOrganizations(q: Parameters): List<StubOrganization> {
    val status = q.enumOrNull<OrganizationStatus>("status")
    val type = q.enumOrNull<BusinessType>("businessType")
    val module = q.enumOrNull<BusinessModule>("module")
    return organizations.values.filter {
        (status == null || it.status == status) && (type == null || it.businessType == type) && (module == null || it.module == module)
    }
}

fun Route.adminOrganizationRoutes() {
    get("/api/admin/organizations") {
        call.requireAdmin()
        call.respond(withState { filteredOrganizations(call.request.queryParameters).map { it.toDto() } })
    }

    get("/api/admin/organizations/page") {
        call.requireAdmin()
        val q = call.request.queryParameters
        val text = q["query"].orEmpty().trim().lowercase()
        val limit = (q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
        val offset = (q["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val comparator: Comparator<StubOrganization> = when (q["sort"] ?: "name") {
            "name" -> compareBy { it.name.lowercase() }
            "binOrIin" -> compareBy { it.binOrIin }
            "createdAt" -> compareBy { it.createdAt }
            "balance" -> compareBy { it.balanceTenge }
            "status" -> compareBy { it.status }
            else -> throw StubHttpException(HttpStatusCode.BadRequest, "UNKNOWN_SORT", "Sort must be one of name, binOrIin, createdAt, balance, status")
        }
        val page = withState {
            val filtered = filteredOrganizations(q)
                .filter { text.isBlank() || listOf(it.name, it.binOrIin, it.phone, it.email).any { v -> v.lowercase().contains(text) } }
                .sortedWith(if (q["direction"].equals("desc", ignoreCase = true)) comparator.reversed() else comparator)
            AdminOrganizationPageDto(
                organizations = filtered.drop(offset).take(limit).map { it.toDto() },
                totalCount = filtered.size,
                limit = limit,
                offset = offset,
                generatedAt = now(),
            )
        }
        call.respond(page)
    }

    get("/api/admin/organizations/active-ip-too") {
        call.requireAdmin()
        call.respond(withState {
            organizations.values.filter { it.status == OrganizationStatus.ACTIVE && it.businessType in setOf(BusinessType.IP, BusinessType.TOO) }
                .map { it.toDto() }
        })
    }

    get("/api/admin/organizations/{org}/overview") {
        call.requireAdmin()
        val dto = withState {
            val org = organization(call.parameters["org"]!!)
            AdminOrganization360Dto(
                organization = org.toDto(),
                branches = org.branches.map { it.toDto() },
                warehouses = OverviewSources.warehouses(org.id),
                users = users.values.filter { it.organizationId == org.id }.map { it.toDto() },
                activeModules = org.modules.filterValues { it }.keys.map { code ->
                    OrganizationModuleDto("${org.id}-$code", org.id, code, code.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase), enabled = true, updatedAt = org.createdAt)
                },
                billing = OverviewSources.billing(org.id),
                ledger = OverviewSources.ledger(org.id),
                imports = OverviewSources.imports(org.id),
                integrations = OverviewSources.integrations(org.id),
                jobs = OverviewSources.jobs(org.id),
                auditLog = auditLog.filter { it.organizationId == org.id }.takeLast(50).reversed().map {
                    AuditLogDto(it.id, org.id, it.actor.orEmpty(), it.action, "organization", org.id, org.name, mapOf("details" to it.details), it.createdAt)
                },
                generatedAt = now(),
            )
        }
        call.respond(dto)
    }

    post("/api/admin/organizations/{org}/status") {
        call.requireAdmin()
        val request = call.receive<ChangeOrganizationStatusRequest>()
        val dto = withState {
            val org = organization(call.parameters["org"]!!)
            org.status = request.status
            org.blockedReason = if (request.status == OrganizationStatus.BLOCKED) request.reason.trim() else ""
            val ended = if (request.status == OrganizationStatus.BLOCKED) {
                users.values.filter { it.organizationId == org.id }.sumOf { revokeSessions(it.id) }
            } else 0
            audit("ORGANIZATION_STATUS", null, org.id, "Status ${request.status}; ${ended} session(s) ended. Reason: ${request.reason.trim()}")
            org.toDto()
        }
        call.respond(dto)
    }
}
