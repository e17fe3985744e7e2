// Stand-in for the product's backend, written from the client code: in-memory state and shared helpers.
package kz.torvelia.stub.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kz.torvelia.auth.api.AdminJobDto
import kz.torvelia.auth.api.AdminUserSupportActionResultDto
import kz.torvelia.auth.api.BillingDiagnosticsDto
import kz.torvelia.auth.api.BillingOrganizationPolicyDto
import kz.torvelia.auth.api.BillingRuntimeConfigDto
import kz.torvelia.auth.api.BranchBillingLedgerDto
import kz.torvelia.auth.api.BranchDto
import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.ClientErrorReportRequest
import kz.torvelia.auth.api.ImportCenterBatchDto
import kz.torvelia.auth.api.IntegrationCredentialDto
import kz.torvelia.auth.api.BusinessType
import kz.torvelia.auth.api.OrganizationDto
import kz.torvelia.auth.api.OrganizationStatus
import kz.torvelia.auth.api.RegisterOrganizationRequest
import kz.torvelia.auth.api.SessionDto
import kz.torvelia.auth.api.UserDto
import kz.torvelia.auth.api.UserKind
import kz.torvelia.auth.api.WarehouseDto

/**
 * Thrown from any handler to answer with [status] and the JSON `ApiError(error = message, code = code)`
 * body the client parses (StatusPages in Main.kt does the mapping).
 */
class StubHttpException(val status: HttpStatusCode, val code: String, message: String) : RuntimeException(message)

/** Current wall-clock time in epoch milliseconds. */
fun now(): Long = System.currentTimeMillis()

private val idCounter = AtomicLong(1000)

/** A new unique id such as `org-1001`; [prefix] names the kind of record. */
fun newId(prefix: String): String = "$prefix-${idCounter.incrementAndGet()}"

private val random = SecureRandom()

/** A random opaque token (session tokens, challenge ids, resume handles). */
fun newToken(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

/** A random string of [length] decimal digits (e-mail and recovery codes). */
fun randomDigits(length: Int): String = buildString { repeat(length) { append(random.nextInt(10)) } }

/** PBKDF2 hash of [password] with a fresh salt, as `salt:hash` in Base64. */
fun hashPassword(password: String): String {
    val salt = ByteArray(16).also(random::nextBytes)
    val enc = Base64.getEncoder()
    return enc.encodeToString(salt) + ":" + enc.encodeToString(pbkdf2(password, salt))
}

/** True when [password] matches a `salt:hash` value made by [hashPassword]. */
fun checkPassword(password: String, stored: String): Boolean {
    val parts = stored.split(":")
    if (parts.size != 2) return false
    val dec = Base64.getDecoder()
    return java.security.MessageDigest.isEqual(pbkdf2(password, dec.decode(parts[0])), dec.decode(parts[1]))
}

private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

/** Phone reduced to its digits, so "+7 (701) 000-00-00" and "77010000000" match. */
fun normalizePhone(phone: String): String = phone.filter(Char::isDigit)

/** A branch of an organization. Part 2 keeps any further branch data (billing etc.) beside it, keyed by [id]. */
class StubBranch(
    val id: String,
    val organizationId: String,
    var name: String,
    var address: String = "",
    var phone: String = "",
    var timeZoneId: String = "Asia/Almaty",
    var isActive: Boolean = true,
    val createdAt: Long = now(),
) {
    /** The client's view of this branch. */
    fun toDto(): BranchDto = BranchDto(id, organizationId, name, address, phone, timeZoneId, isActive, createdAt)
}

/**
 * An organization (IP or TOO). [modules] maps a module code to whether it is enabled; [branches] holds
 * its branches in creation order.
 */
class StubOrganization(
    val id: String,
    var name: String,
    var binOrIin: String,
    var phone: String,
    var email: String,
    var module: BusinessModule,
    var businessType: BusinessType,
    var status: OrganizationStatus = OrganizationStatus.ACTIVE,
    var blockedReason: String = "",
    var balanceTenge: Long = 0,
    val createdAt: Long = now(),
    val modules: MutableMap<String, Boolean> = mutableMapOf(),
    val branches: MutableList<StubBranch> = mutableListOf(),
) {
    /** The client's view of this organization; counts come from the state. Call under [withState]. */
    fun toDto(): OrganizationDto = OrganizationDto(
        id = id,
        module = module,
        businessType = businessType,
        binOrIin = binOrIin,
        name = name,
        phone = phone,
        email = email,
        balanceTenge = balanceTenge,
        status = status,
        createdAt = createdAt,
        blockedReason = blockedReason,
        branchCount = branches.size,
        employeeCount = StubState.users.values.count { it.organizationId == id },
    )
}

/**
 * A user of one organization. The same phone may belong to users of several organizations.
 * [passwordHash] is made by [hashPassword]; [totpSecret] (Base32) set means login asks for a TOTP code;
 * [temporaryPassword] set (after an admin reset) means login demands a password change.
 */
class StubUser(
    val id: String,
    val organizationId: String,
    var kind: UserKind,
    var role: String,
    var fullName: String,
    var phone: String,
    var passwordHash: String,
    var email: String = "",
    var position: String = "",
    var permissions: List<String> = emptyList(),
    var isActive: Boolean = true,
    var branchIds: MutableList<String> = mutableListOf(),
    var departmentId: String = "",
    var warehouseIds: MutableList<String> = mutableListOf(),
    var preferredLanguage: String = "RU",
    var birthDate: String = "",
    var avatarId: String = "",
    var totpSecret: String? = null,
    var totpRecoveryCodes: MutableList<String> = mutableListOf(),
    var temporaryPassword: Boolean = false,
    var blockedUntil: Long? = null,
    var blockReason: String = "",
    var accessVersion: Long = 1,
    val createdAt: Long = now(),
    var lastLoginAt: Long? = null,
) {
    /** The client's view of this user; branch names come from the organization. Call under [withState]. */
    fun toDto(activeBranchId: String = ""): UserDto {
        val org = StubState.organizations[organizationId]
        val branchId = activeBranchId.ifBlank { branchIds.firstOrNull().orEmpty() }
        return UserDto(
            id = id,
            organizationId = organizationId,
            kind = kind,
            role = role,
            position = position,
            permissions = permissions,
            isActive = isActive,
            branchId = branchId,
            branchName = org?.branches?.firstOrNull { it.id == branchId }?.name.orEmpty(),
            departmentId = departmentId,
            fullName = fullName,
            phone = phone,
            email = email,
            avatarId = avatarId,
            birthDate = birthDate,
            preferredLanguage = preferredLanguage,
            createdAt = createdAt,
            lastLoginAt = lastLoginAt,
            branchIds = branchIds.toList(),
            warehouseIds = warehouseIds.toList(),
            accessVersion = accessVersion,
        )
    }
}

/** A signed-in session; [token] is the bearer token, valid until [expiresAt]. */
class StubSession(
    val token: String,
    val id: String,
    val userId: String,
    val organizationId: String,
    val branchId: String,
    val expiresAt: Long,
    val platform: String = "",
    val deviceLabel: String = "",
    val readOnly: Boolean = false,
    val supportReason: String = "",
    val createdAt: Long = now(),
)

/** One audit record, listed by the admin audit-log endpoint. [actor] is a user id, or null for the system. */
class AuditEntry(
    val id: String,
    val action: String,
    val actor: String?,
    val organizationId: String?,
    val details: String,
    val createdAt: Long,
)

/** A pending two-factor login (or TOTP setup when [setupSecret] is set); answered by `/api/auth/2fa/verify`. */
class TwoFactorChallenge(
    val id: String,
    val userId: String,
    val organizationId: String,
    val branchId: String,
    val expiresAt: Long,
    val sessionDays: Int,
    val platform: String,
    val deviceLabel: String,
    val setupSecret: String? = null,
    val recoveryCodes: List<String> = emptyList(),
)

/** A registration by e-mail waiting for its 8-digit code (keyed by the client's resume token). */
class EmailRegistration(
    val resumeToken: String,
    var request: RegisterOrganizationRequest,
    var passwordHash: String,
    var code: String,
    var codeSentAt: Long,
    var expiresAt: Long,
)

/** A password-recovery code printed on the console, valid for the users with [phone] until [expiresAt]. */
class RecoveryCode(val code: String, val phone: String, val expiresAt: Long)

/** One login attempt, listed by `/api/auth/login-history`. [userId] is null when no user matched. */
class LoginHistoryEntry(
    val id: String,
    val userId: String?,
    val organizationId: String?,
    val module: BusinessModule,
    val phone: String,
    val success: Boolean,
    val reason: String,
    val chargedTenge: Long,
    val createdAt: Long,
)

/** A client error report received by `/api/client-errors`. */
class ClientErrorEntry(val id: String, val report: ClientErrorReportRequest, val userId: String?, val createdAt: Long)

/**
 * The release policy of one platform ("desktop", "android", "ios"); `/api/app-update-policy` answers from it
 * and the admin releases endpoint may change it.
 */
class StubReleasePolicy(
    val platform: String,
    var currentVersion: String = "1.0.0",
    var currentBuild: Int = 1,
    var minimumSupportedVersion: String = "1.0.0",
    var minimumSupportedBuild: Int = 1,
    var forceUpdateEnabled: Boolean = false,
    var rolloutPercentage: Int = 100,
    var updateUrl: String = "",
    var updatedAt: Long = 0L,
    var updatedBy: String = "",
)

/** A client version seen by `/api/app-update-policy`, keyed in [StubState.versionSightings] by platform|audience. */
class VersionSighting(val platform: String, val version: String, val build: Int, val audience: String, val lastSeenAt: Long)

/** An admin TOTP recovery begun for a user: the new secret becomes active when confirmed with a code of it. */
class TotpRecoveryChallenge(
    val id: String,
    val organizationId: String,
    val userId: String,
    val secret: String,
    val recoveryCodes: List<String>,
    val expiresAt: Long,
)

/**
 * Part 2's pieces of the admin 360 overview (`/api/admin/organizations/{id}/overview`, AdminOrganizations.kt),
 * each a function of the organization id, called under [withState]. Part 2 sets them from its route functions
 * (they run once at start); until set, the overview shows empty lists and billing switched off.
 */
object OverviewSources {
    var warehouses: (String) -> List<WarehouseDto> = { emptyList() }
    var billing: (String) -> BillingDiagnosticsDto = { orgId ->
        BillingDiagnosticsDto(
            organizationId = orgId,
            generatedAt = now(),
            runtime = BillingRuntimeConfigDto(enabled = false, globalFlagConfigured = false),
            policy = BillingOrganizationPolicyDto(orgId, enabled = false, dailyRateTenge = 0),
            branches = emptyList(),
        )
    }
    var ledger: (String) -> BranchBillingLedgerDto = { orgId -> BranchBillingLedgerDto(orgId, "", 0, 0, emptyList()) }
    var imports: (String) -> List<ImportCenterBatchDto> = { emptyList() }
    var integrations: (String) -> List<IntegrationCredentialDto> = { emptyList() }
    var jobs: (String) -> List<AdminJobDto> = { emptyList() }
}

/**
 * All in-memory state of the stand-in. Read and change it only inside [withState], which holds one lock;
 * never suspend inside that block. Part 2 may add its own maps in its own files (guarded by [withState] too).
 */
object StubState {
    val startedAt: Long = now()
    val organizations = LinkedHashMap<String, StubOrganization>()
    val users = LinkedHashMap<String, StubUser>()
    val sessions = HashMap<String, StubSession>()
    val auditLog = ArrayList<AuditEntry>()
    val twoFactorChallenges = HashMap<String, TwoFactorChallenge>()
    val emailRegistrations = HashMap<String, EmailRegistration>()
    val recoveryCodes = HashMap<String, RecoveryCode>()
    val loginHistory = ArrayList<LoginHistoryEntry>()
    val clientErrors = ArrayList<ClientErrorEntry>()
    val releasePolicies = linkedMapOf(
        "desktop" to StubReleasePolicy("desktop"),
        "android" to StubReleasePolicy("android"),
        "ios" to StubReleasePolicy("ios"),
    )
    val versionSightings = LinkedHashMap<String, VersionSighting>()
    val totpRecoveries = HashMap<String, TotpRecoveryChallenge>()

    /** Results of admin support actions by idempotency key, so a repeated key answers the same. */
    val supportActionResults = HashMap<String, AdminUserSupportActionResultDto>()

    /** Requests served so far, by "METHOD /route" → [count, errors (status >= 400), total ms, max ms]. */
    val requestCounts = LinkedHashMap<String, LongArray>()
    var totalRequests = 0L
    var activeRequests = 0
    var errorResponses = 0L

    /** Admin token the `X-Api-Token` header must carry; set from settings at start. */
    var adminToken: String = "stub-admin-token"
}

/**
 * Opens a session for [user] on [branchId] lasting [days] days and returns it. Call under [withState].
 */
fun StubState.openSession(
    user: StubUser,
    branchId: String,
    days: Int = 30,
    platform: String = "",
    deviceLabel: String = "",
    readOnly: Boolean = false,
    supportReason: String = "",
    expiresAt: Long = now() + days * 86_400_000L,
): StubSession {
    val session = StubSession(
        newToken(), newId("session"), user.id, user.organizationId, branchId, expiresAt, platform, deviceLabel, readOnly, supportReason,
    )
    sessions[session.token] = session
    return session
}

/** The client's view of a session. Call under [withState]. */
fun StubState.sessionDto(session: StubSession): SessionDto {
    val user = users.getValue(session.userId)
    return SessionDto(
        token = session.token,
        user = user.toDto(session.branchId),
        organization = organizations.getValue(session.organizationId).toDto(),
        expiresAt = session.expiresAt,
        serverTimeMillis = now(),
        accessVersion = user.accessVersion,
        readOnlySupport = session.readOnly,
        supportReason = session.supportReason,
    )
}

/** Ends every session of [userId]; returns how many were ended. Call under [withState]. */
fun StubState.revokeSessions(userId: String): Int {
    val gone = sessions.values.filter { it.userId == userId }
    gone.forEach { sessions.remove(it.token) }
    return gone.size
}

/** Runs [block] on [StubState] under its single lock. */
inline fun <T> withState(block: StubState.() -> T): T = synchronized(StubState) { StubState.block() }

/** The live (unexpired) session of this call's `Authorization: Bearer` token, or null. */
fun ApplicationCall.sessionOrNull(): StubSession? {
    val header = request.headers["Authorization"] ?: return null
    if (!header.startsWith("Bearer ", ignoreCase = true)) return null
    val token = header.substring(7).trim()
    return withState {
        val session = sessions[token] ?: return@withState null
        if (session.expiresAt <= now()) {
            sessions.remove(token)
            null
        } else session
    }
}

/** The session of the bearer token; throws 401 `UNAUTHORIZED` when the token is missing, unknown or expired. */
fun ApplicationCall.requireSession(): StubSession =
    sessionOrNull() ?: throw StubHttpException(HttpStatusCode.Unauthorized, "UNAUTHORIZED", "Session is missing or expired")

/** The signed-in user of the bearer token; throws 401 when the token is missing, unknown or expired. */
fun ApplicationCall.requireUser(): StubUser {
    val session = requireSession()
    return withState { users[session.userId] }
        ?: throw StubHttpException(HttpStatusCode.Unauthorized, "UNAUTHORIZED", "Session is missing or expired")
}

/** Checks the `X-Api-Token` header against the admin token; throws 403 `ADMIN_TOKEN_REQUIRED` otherwise. */
fun ApplicationCall.requireAdmin() {
    val token = request.headers["X-Api-Token"]
    if (token == null || token != StubState.adminToken) {
        throw StubHttpException(HttpStatusCode.Forbidden, "ADMIN_TOKEN_REQUIRED", "Admin token is missing or wrong")
    }
}

/** Records an audit entry ([actor] = user id or null, [details] free text). Safe to call inside or outside [withState]. */
fun audit(action: String, actor: String?, organizationId: String?, details: String) {
    withState { auditLog += AuditEntry(newId("audit"), action, actor, organizationId, details, now()) }
}

/** Throws 404 `<WHAT>_NOT_FOUND` unless the organization exists. Call under [withState]. */
fun StubState.organization(id: String): StubOrganization =
    organizations[id] ?: throw StubHttpException(HttpStatusCode.NotFound, "ORGANIZATION_NOT_FOUND", "Organization $id not found")

/** Throws 404 unless the user exists in that organization. Call under [withState]. */
fun StubState.user(organizationId: String, userId: String): StubUser =
    users[userId]?.takeIf { it.organizationId == organizationId }
        ?: throw StubHttpException(HttpStatusCode.NotFound, "USER_NOT_FOUND", "User $userId not found")

/**
 * Creates an organization with one main branch and its owner (all modules of its [module] enabled).
 * Throws 409 `ORGANIZATION_EXISTS` when the BIN/IIN is taken. Call under [withState]. Returns the owner.
 */
fun StubState.createOrganizationWithOwner(
    module: BusinessModule,
    businessType: BusinessType,
    binOrIin: String,
    organizationName: String,
    ownerFullName: String,
    phone: String,
    password: String,
    email: String = "",
    initialBalanceTenge: Long = 0,
): StubUser {
    if (organizations.values.any { it.binOrIin == binOrIin.trim() }) {
        throw StubHttpException(HttpStatusCode.Conflict, "ORGANIZATION_EXISTS", "An organization with BIN/IIN $binOrIin already exists")
    }
    val org = StubOrganization(
        id = newId("org"),
        name = organizationName.trim(),
        binOrIin = binOrIin.trim(),
        phone = phone.trim(),
        email = email.trim(),
        module = module,
        businessType = businessType,
        balanceTenge = initialBalanceTenge,
    )
    org.modules[module.name] = true
    val branch = StubBranch(newId("branch"), org.id, "Main branch")
    org.branches += branch
    organizations[org.id] = org
    val owner = StubUser(
        id = newId("user"),
        organizationId = org.id,
        kind = UserKind.OWNER,
        role = "owner",
        fullName = ownerFullName.trim(),
        phone = phone.trim(),
        passwordHash = hashPassword(password),
        email = email.trim(),
        position = "Owner",
        permissions = listOf("*"),
        branchIds = mutableListOf(branch.id),
    )
    users[owner.id] = owner
    return owner
}
