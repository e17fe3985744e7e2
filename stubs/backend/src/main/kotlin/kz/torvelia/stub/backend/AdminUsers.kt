// Stand-in for the product's backend, written from the client code: admin users, support, password reset, TOTP recovery.
package kz.torvelia.stub.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kz.torvelia.auth.api.AdminUserDto
import kz.torvelia.auth.api.AdminUserPageDto
import kz.torvelia.auth.api.AdminUserSessionDto
import kz.torvelia.auth.api.AdminUserSupportActionRequest
import kz.torvelia.auth.api.AdminUserSupportActionResultDto
import kz.torvelia.auth.api.AdminUserSupportStateDto
import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.ResetUserPasswordRequest
import kz.torvelia.auth.api.TotpRecoveryBeginRequest
import kz.torvelia.auth.api.TotpRecoveryConfirmRequest
import kz.torvelia.auth.api.TotpRecoveryResultDto
import kz.torvelia.auth.api.TotpRecoverySetupDto

private const val TOTP_RECOVERY_TTL_MS = 15 * 60_000L
private val MOBILE_PLATFORMS = setOf("android", "ios")

private fun bad(code: String, message: String): Nothing = throw StubHttpException(HttpStatusCode.BadRequest, code, message)

/** The support actions this stand-in carries out. */
private val SUPPORT_ACTIONS = listOf("REVOKE_SESSIONS", "REVOKE_SESSION", "TEMPORARY_BLOCK", "UNBLOCK", "SEND_RECOVERY", "READ_ONLY_SESSION")

private fun StubState.adminUser(user: StubUser) = AdminUserDto(user.toDto(), organizations.getValue(user.organizationId).toDto())

private fun StubState.supportState(user: StubUser): AdminUserSupportStateDto {
    val t = now()
    val live = sessions.values.filter { it.userId == user.id && it.expiresAt > t }.sortedBy { it.createdAt }
    val mobile = live.lastOrNull { it.platform.lowercase() in MOBILE_PLATFORMS }
    val blockedUntil = user.blockedUntil?.takeIf { it > t }
    return AdminUserSupportStateDto(
        organizationId = user.organizationId,
        user = user.toDto(),
        activeSessionCount = live.size,
        temporarilyBlocked = blockedUntil != null,
        blockedUntil = blockedUntil,
        blockReason = if (blockedUntil != null) user.blockReason else "",
        recoveryDeliveryAvailable = normalizePhone(user.phone).length >= 10,
        recoveryChannel = if (normalizePhone(user.phone).length >= 10) "SMS" else "",
        activeReadOnlySessionCount = live.count { it.readOnly },
        mobileDeviceBound = mobile != null,
        mobileDeviceLabel = mobile?.deviceLabel.orEmpty(),
        mobileDeviceBoundAt = mobile?.createdAt,
        mobileDeviceLastSeenAt = mobile?.createdAt,
        generatedAt = t,
        sessions = live.map { AdminUserSessionDto(it.id, it.platform, it.deviceLabel, it.expiresAt, it.readOnly) },
    )
}

private fun StubState.supportAction(user: StubUser, request: AdminUserSupportActionRequest): AdminUserSupportActionResultDto {
    val action = request.action.trim().uppercase()
    if (action !in SUPPORT_ACTIONS) bad("UNKNOWN_SUPPORT_ACTION", "Unknown action '${request.action}'; known: ${SUPPORT_ACTIONS.joinToString()}")
    val minutes = request.durationMinutes
    var revoked = 0
    var expiresAt: Long? = null
    var channel = ""
    var delivery = ""
    var supportSession: StubSession? = null
    val message = when (action) {
        "REVOKE_SESSIONS" -> {
            revoked = revokeSessions(user.id)
            "Ended $revoked session(s)"
        }
        "REVOKE_SESSION" -> {
            val session = sessions.values.firstOrNull { it.userId == user.id && it.id == request.sessionId }
                ?: throw StubHttpException(HttpStatusCode.NotFound, "SESSION_NOT_FOUND", "Session '${request.sessionId}' not found")
            sessions.remove(session.token)
            revoked = 1
            "Ended session ${session.id}"
        }
        "TEMPORARY_BLOCK" -> {
            if (minutes !in 1..10_080) bad("INVALID_DURATION", "Duration must be 1..10080 minutes")
            expiresAt = now() + minutes * 60_000L
            user.blockedUntil = expiresAt
            user.blockReason = request.reason.trim()
            revoked = revokeSessions(user.id)
            "Sign-in blocked for $minutes min"
        }
        "UNBLOCK" -> {
            user.blockedUntil = null
            user.blockReason = ""
            "Block lifted"
        }
        "SEND_RECOVERY" -> {
            val phone = normalizePhone(user.phone)
            if (phone.length < 10) throw StubHttpException(HttpStatusCode.Conflict, "RECOVERY_CHANNEL_MISSING", "The user has no phone to send a code to")
            recoveryCodes.values.removeIf { it.phone == phone }
            val code = RecoveryCode(randomDigits(6), phone, now() + 15 * 60_000L)
            recoveryCodes[code.code] = code
            println("[stub] SMS to +$phone: password recovery code ${code.code} (sent by support)")
            expiresAt = code.expiresAt
            channel = "SMS"
            delivery = "PRINTED_TO_CONSOLE"
            "Recovery code sent"
        }
        else -> { // READ_ONLY_SESSION
            if (minutes !in 1..1_440) bad("INVALID_DURATION", "Duration must be 1..1440 minutes")
            val branchId = user.branchIds.firstOrNull().orEmpty()
            supportSession = openSession(
                user, branchId, platform = "support", deviceLabel = "Support", readOnly = true,
                supportReason = request.reason.trim(), expiresAt = now() + minutes * 60_000L,
            )
            expiresAt = supportSession.expiresAt
            "Read-only support session opened for $minutes min"
        }
    }
    audit("SUPPORT_$action", null, user.organizationId, "${user.fullName}: $message. Reason: ${request.reason.trim()}")
    return AdminUserSupportActionResultDto(
        action = action,
        accepted = true,
        status = "COMPLETED",
        message = message,
        revokedSessionCount = revoked,
        expiresAt = expiresAt,
        deliveryChannel = channel,
        deliveryStatus = delivery,
        supportSession = supportSession?.let { sessionDto(it) },
        state = supportState(user),
    )
}

private fun StubState.userPage(q: io.ktor.http.Parameters): AdminUserPageDto {
    val orgId = q["organizationId"].orEmpty()
    val text = q["query"].orEmpty().trim().lowercase()
    val role = q["role"].orEmpty()
    val module = q["module"]?.let { name -> BusinessModule.entries.firstOrNull { it.name == name } ?: bad("UNKNOWN_MODULE", "Unknown module $name") }
    val active = q["active"]?.toBooleanStrictOrNull()
    val limit = (q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
    val offset = (q["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
    val descending = q["direction"].equals("desc", ignoreCase = true)
    val orgName = { u: StubUser -> organizations.getValue(u.organizationId).name.lowercase() }
    val comparator: Comparator<StubUser> = when (q["sort"] ?: "name") {
        "name" -> compareBy { it.fullName.lowercase() }
        "phone" -> compareBy { normalizePhone(it.phone) }
        "role" -> compareBy { it.role }
        "organization" -> compareBy(orgName)
        "createdAt" -> compareBy { it.createdAt }
        "lastLoginAt" -> compareBy { it.lastLoginAt ?: 0L }
        else -> bad("UNKNOWN_SORT", "Sort must be one of name, phone, role, organization, createdAt, lastLoginAt")
    }
    val all = users.values.toList()
    val filtered = all.filter { u ->
        (orgId.isBlank() || u.organizationId == orgId) &&
            (role.isBlank() || u.role == role) &&
            (module == null || organizations.getValue(u.organizationId).module == module) &&
            (active == null || u.isActive == active) &&
            (text.isBlank() || listOf(u.fullName, u.phone, u.email, orgName(u)).any { it.lowercase().contains(text) } ||
                normalizePhone(text).let { it.isNotEmpty() && normalizePhone(u.phone).contains(it) })
    }.sortedWith(if (descending) comparator.reversed() else comparator)
    val page = filtered.drop(offset).take(limit)
    return AdminUserPageDto(
        users = page.map { adminUser(it) },
        totalCount = filtered.size,
        limit = limit,
        offset = offset,
        roleOptions = all.map { it.role }.distinct().sorted(),
        moduleOptions = all.map { organizations.getValue(it.organizationId).module }.distinct().sorted(),
        sharedPhoneAcrossOrganizationsCount = all.groupBy { normalizePhone(it.phone) }
            .count { (_, list) -> list.map { it.organizationId }.distinct().size > 1 },
        activeCount = filtered.count { it.isActive },
        moduleCounts = filtered.groupingBy { organizations.getValue(it.organizationId).module.name }.eachCount(),
        generatedAt = now(),
    )
}

fun Route.adminUserRoutes() {
    get("/api/admin/users") {
        call.requireAdmin()
        call.respond(withState { users.values.map { adminUser(it) } })
    }

    get("/api/admin/users/page") {
        call.requireAdmin()
        call.respond(withState { userPage(call.request.queryParameters) })
    }

    get("/api/admin/organizations/{org}/employees") {
        call.requireAdmin()
        val orgId = call.parameters["org"]!!
        call.respond(withState { organization(orgId); users.values.filter { it.organizationId == orgId }.map { it.toDto() } })
    }

    get("/api/admin/organizations/{org}/employees/{user}/support") {
        call.requireAdmin()
        call.respond(withState { supportState(user(call.parameters["org"]!!, call.parameters["user"]!!)) })
    }

    post("/api/admin/organizations/{org}/employees/{user}/support/actions") {
        call.requireAdmin()
        val request = call.receive<AdminUserSupportActionRequest>()
        if (request.reason.isBlank()) bad("REASON_REQUIRED", "A reason is required")
        if (request.idempotencyKey.isBlank()) bad("IDEMPOTENCY_KEY_REQUIRED", "An idempotency key is required")
        val result = withState {
            val user = user(call.parameters["org"]!!, call.parameters["user"]!!)
            val key = "${user.id}|${request.idempotencyKey}"
            supportActionResults[key] ?: supportAction(user, request).also { supportActionResults[key] = it }
        }
        call.respond(result)
    }

    post("/api/admin/organizations/{org}/employees/{user}/password/reset") {
        call.requireAdmin()
        val request = call.receive<ResetUserPasswordRequest>()
        if (request.password.length < 6) bad("PASSWORD_TOO_SHORT", "Password must have at least 6 characters")
        val dto = withState {
            val user = user(call.parameters["org"]!!, call.parameters["user"]!!)
            user.passwordHash = hashPassword(request.password)
            user.temporaryPassword = true
            user.accessVersion++
            revokeSessions(user.id)
            audit("PASSWORD_RESET", null, user.organizationId, "${user.fullName}: temporary password set. Reason: ${request.reason}")
            user.toDto()
        }
        call.respond(dto)
    }

    post("/api/admin/organizations/{org}/employees/{user}/totp-recovery/begin") {
        call.requireAdmin()
        val request = call.receive<TotpRecoveryBeginRequest>()
        if (request.developerCode.isBlank()) bad("DEVELOPER_CODE_REQUIRED", "Developer code is required")
        if (request.identityReference.isBlank()) bad("IDENTITY_REFERENCE_REQUIRED", "Identity reference is required")
        if (request.reason.isBlank()) bad("REASON_REQUIRED", "A reason is required")
        val dto = withState {
            val user = user(call.parameters["org"]!!, call.parameters["user"]!!)
            totpRecoveries.values.removeIf { it.userId == user.id }
            val challenge = TotpRecoveryChallenge(
                newToken(), user.organizationId, user.id, newTotpSecret(), List(8) { randomDigits(8) }, now() + TOTP_RECOVERY_TTL_MS,
            )
            totpRecoveries[challenge.id] = challenge
            audit(
                "TOTP_RECOVERY_BEGIN", null, user.organizationId,
                "${user.fullName}: identity ${request.identityReference.trim()}, developer ${request.developerCode.trim()}. Reason: ${request.reason.trim()}",
            )
            TotpRecoverySetupDto(challenge.id, challenge.secret, challenge.recoveryCodes, challenge.expiresAt)
        }
        call.respond(dto)
    }

    post("/api/admin/organizations/{org}/employees/{user}/totp-recovery/confirm") {
        call.requireAdmin()
        val request = call.receive<TotpRecoveryConfirmRequest>()
        if (!request.recoveryCodesSaved) bad("RECOVERY_CODES_NOT_SAVED", "Confirm that the recovery codes are saved")
        if (request.newPassword.length < 6) bad("PASSWORD_TOO_SHORT", "Password must have at least 6 characters")
        val dto = withState {
            val user = user(call.parameters["org"]!!, call.parameters["user"]!!)
            val challenge = totpRecoveries[request.challengeId]?.takeIf { it.userId == user.id && it.expiresAt > now() }
                ?: throw StubHttpException(HttpStatusCode.Gone, "TOTP_RECOVERY_EXPIRED", "TOTP recovery not found or expired")
            if (!totpValid(challenge.secret, request.code)) bad("INVALID_TWO_FACTOR_CODE", "The code does not match the new secret")
            totpRecoveries.remove(challenge.id)
            user.totpSecret = challenge.secret
            user.totpRecoveryCodes = challenge.recoveryCodes.toMutableList()
            user.passwordHash = hashPassword(request.newPassword)
            user.temporaryPassword = false
            user.accessVersion++
            val revoked = revokeSessions(user.id)
            audit("TOTP_RECOVERY_CONFIRM", null, user.organizationId, "${user.fullName}: new TOTP secret and password set")
            TotpRecoveryResultDto(revoked)
        }
        call.respond(dto)
    }
}
