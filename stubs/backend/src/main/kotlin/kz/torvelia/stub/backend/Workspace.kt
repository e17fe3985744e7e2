// Stand-in for the product's backend, written from the client code: company profile, employees, branches,
// departments, roles and integration credentials of the signed-in user's organization.
package kz.torvelia.stub.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDate
import java.time.ZoneId
import kz.torvelia.auth.api.BranchDto
import kz.torvelia.auth.api.CompanyProfileDto
import kz.torvelia.auth.api.DepartmentDto
import kz.torvelia.auth.api.IntegrationCredentialDto
import kz.torvelia.auth.api.RegisterEmployeeRequest
import kz.torvelia.auth.api.RoleDto
import kz.torvelia.auth.api.UpdateEmployeeAccessRequest
import kz.torvelia.auth.api.UpsertBranchRequest
import kz.torvelia.auth.api.UpsertDepartmentRequest
import kz.torvelia.auth.api.UpsertIntegrationCredentialRequest
import kz.torvelia.auth.api.UpsertRoleRequest
import kz.torvelia.auth.api.UserDto
import kz.torvelia.auth.api.UserKind

// ── Helpers shared by the route files ───────────────────────────────────────────────────────────

fun badRequest(code: String, message: String): Nothing = throw StubHttpException(HttpStatusCode.BadRequest, code, message)
fun notFound(code: String, message: String): Nothing = throw StubHttpException(HttpStatusCode.NotFound, code, message)
fun conflict(code: String, message: String): Nothing = throw StubHttpException(HttpStatusCode.Conflict, code, message)

/** Today's date (yyyy-MM-dd) in [zoneId], falling back to Asia/Almaty for an unknown zone. */
fun today(zoneId: String = "Asia/Almaty"): String =
    LocalDate.now(runCatching { ZoneId.of(zoneId) }.getOrDefault(ZoneId.of("Asia/Almaty"))).toString()

/** The session of the bearer token, refused with 403 when it is a read-only support session. */
fun ApplicationCall.requireWritableSession(): StubSession {
    val session = requireSession()
    if (session.readOnly) throw StubHttpException(HttpStatusCode.Forbidden, "READ_ONLY_SUPPORT", "A read-only support session cannot change data")
    return session
}

/** The branch [branchId] of [organizationId]; 404 otherwise. Call under [withState]. */
fun StubState.branchOf(organizationId: String, branchId: String): StubBranch =
    organization(organizationId).branches.firstOrNull { it.id == branchId }
        ?: notFound("BRANCH_NOT_FOUND", "Branch $branchId not found in organization $organizationId")

// ── Workspace state ─────────────────────────────────────────────────────────────────────────────

/** An integration credential; the raw [token] is kept but only ever shown masked. */
class StubIntegration(var dto: IntegrationCredentialDto, var token: String)

/** Workspace records of all organizations. Read and change only under [withState]. */
object WorkspaceStore {
    val departments = LinkedHashMap<String, DepartmentDto>()
    /** Roles by id, each with the id of the organization it belongs to. */
    val roles = LinkedHashMap<String, Pair<String, RoleDto>>()
    val integrations = LinkedHashMap<String, StubIntegration>()
    /** Outlet and delivery assignments by user id (the user record itself has no room for them). */
    val outlets = HashMap<String, List<String>>()
    val deliveries = HashMap<String, List<String>>()
}

/** The client's view of an employee, with department name and assignments. Call under [withState]. */
fun StubState.employeeDto(user: StubUser, activeBranchId: String = ""): UserDto = user.toDto(activeBranchId).copy(
    departmentName = WorkspaceStore.departments[user.departmentId]?.name.orEmpty(),
    assignedOutletIds = WorkspaceStore.outlets[user.id].orEmpty(),
    assignedDeliveryIds = WorkspaceStore.deliveries[user.id].orEmpty(),
)

fun StubState.employeesOf(organizationId: String): List<UserDto> =
    users.values.filter { it.organizationId == organizationId }.map { employeeDto(it) }

fun StubState.departmentsOf(organizationId: String, branchId: String = ""): List<DepartmentDto> =
    WorkspaceStore.departments.values
        .filter { it.organizationId == organizationId && (branchId.isBlank() || it.branchId == branchId) }
        .map { d ->
            d.copy(
                branchName = organizations[organizationId]?.branches?.firstOrNull { it.id == d.branchId }?.name.orEmpty(),
                managerName = users[d.managerUserId]?.fullName.orEmpty(),
                employeeCount = users.values.count { it.organizationId == organizationId && it.departmentId == d.id },
            )
        }

fun StubState.integrationsOf(organizationId: String): List<IntegrationCredentialDto> =
    WorkspaceStore.integrations.values.map { it.dto }.filter { it.organizationId == organizationId }

/** Creates or updates a branch of [organizationId]. Call under [withState]. */
fun StubState.saveBranch(organizationId: String, actor: String?, request: UpsertBranchRequest): BranchDto {
    val org = organization(organizationId)
    if (request.name.isBlank()) badRequest("NAME_REQUIRED", "Branch name is required")
    if (runCatching { ZoneId.of(request.timeZoneId) }.isFailure) badRequest("INVALID_TIME_ZONE", "Unknown time zone ${request.timeZoneId}")
    val branch = request.id?.takeIf { it.isNotBlank() }?.let { branchOf(organizationId, it) }
        ?: StubBranch(newId("branch"), org.id, request.name.trim()).also { org.branches += it }
    branch.name = request.name.trim()
    branch.address = request.address.trim()
    branch.phone = request.phone.trim()
    branch.timeZoneId = request.timeZoneId
    branch.isActive = request.isActive
    audit(if (request.id.isNullOrBlank()) "BRANCH_CREATED" else "BRANCH_UPDATED", actor, org.id, "Branch ${branch.name} (${branch.id})")
    return branch.toDto()
}

/** Creates an employee of [organizationId]. Call under [withState]. */
fun StubState.createEmployee(organizationId: String, actor: String?, request: RegisterEmployeeRequest): UserDto {
    val org = organization(organizationId)
    if (request.fullName.isBlank()) badRequest("FULL_NAME_REQUIRED", "Full name is required")
    if (normalizePhone(request.phone).length < 10) badRequest("INVALID_PHONE", "Phone must have at least 10 digits")
    if (request.password.length < 6) badRequest("PASSWORD_TOO_SHORT", "Password must have at least 6 characters")
    if (request.role.isBlank()) badRequest("ROLE_REQUIRED", "Role is required")
    if (users.values.any { it.organizationId == org.id && normalizePhone(it.phone) == normalizePhone(request.phone) }) {
        conflict("EMPLOYEE_EXISTS", "The organization already has a user with phone ${request.phone}")
    }
    if (request.branchId.isNotBlank()) branchOf(org.id, request.branchId)
    if (request.departmentId.isNotBlank() && WorkspaceStore.departments[request.departmentId]?.organizationId != org.id) {
        notFound("DEPARTMENT_NOT_FOUND", "Department ${request.departmentId} not found")
    }
    val user = StubUser(
        id = newId("user"),
        organizationId = org.id,
        kind = UserKind.EMPLOYEE,
        role = request.role.trim(),
        fullName = request.fullName.trim(),
        phone = request.phone.trim(),
        passwordHash = hashPassword(request.password),
        email = request.email.trim(),
        position = request.position.trim(),
        permissions = request.permissions,
        isActive = request.isActive,
        branchIds = listOfNotNull(request.branchId.takeIf { it.isNotBlank() }).toMutableList(),
        departmentId = request.departmentId,
    )
    users[user.id] = user
    audit("EMPLOYEE_CREATED", actor, org.id, "Employee ${user.fullName} (${user.id}) as ${user.role}")
    return employeeDto(user)
}

/** Creates or updates a role of [organizationId]; a blank key is made from the title. Call under [withState]. */
private fun StubState.upsertRole(organizationId: String, actor: String, request: UpsertRoleRequest): RoleDto {
    if (request.title.isBlank()) badRequest("TITLE_REQUIRED", "Role title is required")
    val key = request.key.trim().ifBlank { request.title.trim().lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "_").trim('_') }
    val existing = request.id?.takeIf { it.isNotBlank() }?.let { id ->
        WorkspaceStore.roles[id]?.takeIf { it.first == organizationId }?.second ?: notFound("ROLE_NOT_FOUND", "Role $id not found")
    }
    if (WorkspaceStore.roles.values.any { (org, role) -> org == organizationId && role.key == key && role.id != existing?.id }) {
        conflict("ROLE_KEY_EXISTS", "A role with key $key already exists")
    }
    val role = RoleDto(
        id = existing?.id ?: newId("role"),
        key = key,
        title = request.title.trim(),
        module = request.module,
        description = request.description,
        permissions = request.permissions,
        isMobileOnly = request.isMobileOnly,
        rank = request.rank,
        createdAt = existing?.createdAt ?: now(),
    )
    WorkspaceStore.roles[role.id] = organizationId to role
    audit(if (existing == null) "ROLE_CREATED" else "ROLE_UPDATED", actor, organizationId, "Role ${role.title} ($key)")
    return role
}

private fun mask(token: String): String = if (token.isEmpty()) "" else "••••" + token.takeLast(4.coerceAtMost(token.length / 2))

fun Route.workspaceRoutes() {
    OverviewSources.integrations = { orgId -> StubState.integrationsOf(orgId) }

    get("/api/company/profile") {
        val session = call.requireSession()
        call.respond(withState {
            val org = organization(session.organizationId)
            CompanyProfileDto(
                organization = org.toDto(),
                branches = org.branches.map { it.toDto() },
                departments = departmentsOf(org.id),
                employees = employeesOf(org.id),
                warehouses = warehousesOf(org.id),
                activeIntegrations = integrationsOf(org.id).filter { it.enabled }.map { it.provider },
            )
        })
    }

    get("/api/employees") {
        val session = call.requireSession()
        call.respond(withState { employeesOf(session.organizationId) })
    }

    post("/api/employees") {
        val session = call.requireWritableSession()
        val request = call.receive<RegisterEmployeeRequest>()
        if (request.organizationId.isNotBlank() && request.organizationId != session.organizationId) {
            throw StubHttpException(HttpStatusCode.Forbidden, "ORGANIZATION_MISMATCH", "Employees can be added only to your own organization")
        }
        call.respond(withState { createEmployee(session.organizationId, session.userId, request) })
    }

    post("/api/employees/{id}/access") {
        val session = call.requireWritableSession()
        val request = call.receive<UpdateEmployeeAccessRequest>()
        call.respond(withState {
            val user = user(session.organizationId, call.parameters["id"]!!)
            if (request.role.isBlank()) badRequest("ROLE_REQUIRED", "Role is required")
            val branchIds = request.branchIds ?: listOfNotNull(request.branchId.takeIf { it.isNotBlank() })
            branchIds.forEach { branchOf(session.organizationId, it) }
            if (request.departmentId.isNotBlank() && WorkspaceStore.departments[request.departmentId]?.organizationId != session.organizationId) {
                notFound("DEPARTMENT_NOT_FOUND", "Department ${request.departmentId} not found")
            }
            request.warehouseIds?.forEach { warehouse(session.organizationId, it) }
            if (user.kind == UserKind.OWNER && !request.isActive) conflict("OWNER_CANNOT_BE_DISABLED", "The owner cannot be deactivated")
            user.role = request.role.trim()
            user.position = request.position.trim()
            user.permissions = request.permissions
            user.isActive = request.isActive
            user.branchIds = branchIds.toMutableList()
            user.departmentId = request.departmentId
            request.warehouseIds?.let { user.warehouseIds = it.toMutableList() }
            request.assignedOutletIds?.let { WorkspaceStore.outlets[user.id] = it }
            request.assignedDeliveryIds?.let { WorkspaceStore.deliveries[user.id] = it }
            user.accessVersion++
            val ended = if (!user.isActive) revokeSessions(user.id) else 0
            audit("EMPLOYEE_ACCESS_UPDATED", session.userId, session.organizationId,
                "Access of ${user.fullName} (${user.id}): role ${user.role}, active ${user.isActive}, branches $branchIds; $ended session(s) ended")
            employeeDto(user)
        })
    }

    get("/api/branches") {
        val session = call.requireSession()
        call.respond(withState { organization(session.organizationId).branches.map { it.toDto() } })
    }

    post("/api/branches") {
        val session = call.requireWritableSession()
        val request = call.receive<UpsertBranchRequest>()
        call.respond(withState { saveBranch(session.organizationId, session.userId, request) })
    }

    get("/api/departments") {
        val session = call.requireSession()
        val branchId = call.request.queryParameters["branchId"].orEmpty()
        call.respond(withState { departmentsOf(session.organizationId, branchId) })
    }

    post("/api/departments") {
        val session = call.requireWritableSession()
        val request = call.receive<UpsertDepartmentRequest>()
        call.respond(withState {
            val orgId = session.organizationId
            if (request.name.isBlank()) badRequest("NAME_REQUIRED", "Department name is required")
            if (request.branchId.isNotBlank()) branchOf(orgId, request.branchId)
            if (request.managerUserId.isNotBlank()) user(orgId, request.managerUserId)
            val existing = request.id?.takeIf { it.isNotBlank() }?.let { id ->
                WorkspaceStore.departments[id]?.takeIf { it.organizationId == orgId } ?: notFound("DEPARTMENT_NOT_FOUND", "Department $id not found")
            }
            val department = DepartmentDto(
                id = existing?.id ?: newId("department"),
                organizationId = orgId,
                branchId = request.branchId,
                name = request.name.trim(),
                managerUserId = request.managerUserId,
                isActive = request.isActive,
                createdAt = existing?.createdAt ?: now(),
            )
            WorkspaceStore.departments[department.id] = department
            audit(if (existing == null) "DEPARTMENT_CREATED" else "DEPARTMENT_UPDATED", session.userId, orgId, "Department ${department.name}")
            departmentsOf(orgId).first { it.id == department.id }
        })
    }

    post("/api/roles") {
        val session = call.requireWritableSession()
        val request = call.receive<UpsertRoleRequest>()
        call.respond(withState { upsertRole(session.organizationId, session.userId, request) })
    }

    delete("/api/roles/{id}") {
        val session = call.requireWritableSession()
        call.respond(withState {
            val id = call.parameters["id"]!!
            val role = WorkspaceStore.roles[id]?.takeIf { it.first == session.organizationId }?.second
                ?: notFound("ROLE_NOT_FOUND", "Role $id not found")
            val holders = users.values.count { it.organizationId == session.organizationId && it.role == role.key }
            if (holders > 0) conflict("ROLE_IN_USE", "Role ${role.key} is held by $holders user(s)")
            WorkspaceStore.roles.remove(id)
            audit("ROLE_DELETED", session.userId, session.organizationId, "Role ${role.title} (${role.key})")
            role
        })
    }

    get("/api/integrations/credentials") {
        val session = call.requireSession()
        call.respond(withState { integrationsOf(session.organizationId) })
    }

    post("/api/integrations/credentials") {
        val session = call.requireWritableSession()
        val request = call.receive<UpsertIntegrationCredentialRequest>()
        call.respond(withState {
            val orgId = session.organizationId
            val provider = request.provider.trim()
            if (provider.isBlank()) badRequest("PROVIDER_REQUIRED", "Provider is required")
            if (request.title.isBlank()) badRequest("TITLE_REQUIRED", "Title is required")
            if (request.dailyLimitTenge < 0) badRequest("INVALID_DAILY_LIMIT", "Daily limit cannot be negative")
            val existing = WorkspaceStore.integrations.values.firstOrNull { it.dto.organizationId == orgId && it.dto.provider.equals(provider, true) }
            val token = request.token.ifBlank { existing?.token.orEmpty() }
            if (request.enabled && token.isBlank()) badRequest("TOKEN_REQUIRED", "An enabled integration needs a token")
            val dto = IntegrationCredentialDto(
                id = existing?.dto?.id ?: newId("integration"),
                organizationId = orgId,
                provider = provider,
                title = request.title.trim(),
                tokenMasked = mask(token),
                merchantId = request.merchantId.trim(),
                webhookUrl = request.webhookUrl.trim(),
                dailyLimitTenge = request.dailyLimitTenge,
                enabled = request.enabled,
                allowedRoles = request.allowedRoles,
                updatedAt = now(),
            )
            WorkspaceStore.integrations[dto.id] = StubIntegration(dto, token)
            audit("INTEGRATION_SAVED", session.userId, orgId, "Integration $provider, enabled ${dto.enabled}")
            dto
        })
    }
}
