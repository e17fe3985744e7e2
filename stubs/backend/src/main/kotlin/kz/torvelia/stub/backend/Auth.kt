// Stand-in for the product's backend, written from the client code: sign-in, registration, recovery, session and profile.
package kz.torvelia.stub.backend

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kz.torvelia.auth.api.AuthResponse
import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.CompletePasswordRecoveryRequest
import kz.torvelia.auth.api.CompletePasswordRecoveryResultDto
import kz.torvelia.auth.api.CompleteTemporaryPasswordRequest
import kz.torvelia.auth.api.CompleteTemporaryPasswordResult
import kz.torvelia.auth.api.LoginGuardDto
import kz.torvelia.auth.api.LoginHistoryDto
import kz.torvelia.auth.api.LoginOrganizationOptionDto
import kz.torvelia.auth.api.LoginRequest
import kz.torvelia.auth.api.LoginResponse
import kz.torvelia.auth.api.OrganizationStatus
import kz.torvelia.auth.api.PasswordChangeRequiredDto
import kz.torvelia.auth.api.RegisterOrganizationRequest
import kz.torvelia.auth.api.RegistrationEmailBeginRequest
import kz.torvelia.auth.api.RegistrationEmailConfirmRequest
import kz.torvelia.auth.api.RegistrationEmailPendingDto
import kz.torvelia.auth.api.RegistrationEmailResumeRequest
import kz.torvelia.auth.api.RequestPasswordRecoveryRequest
import kz.torvelia.auth.api.RequestPasswordRecoveryResultDto
import kz.torvelia.auth.api.RolePresetDto
import kz.torvelia.auth.api.TwoFactorChallengeDto
import kz.torvelia.auth.api.UpdateMyProfileRequest
import kz.torvelia.auth.api.UserKind
import kz.torvelia.auth.api.VerifyTwoFactorRequest

private const val EMAIL_RESEND_GATE_MS = 60_000L
private const val EMAIL_CODE_TTL_MS = 15 * 60_000L
private const val CHALLENGE_TTL_MS = 5 * 60_000L
private const val RECOVERY_CODE_TTL_MS = 15 * 60_000L
private const val MIN_PASSWORD_LENGTH = 6

private fun fail(status: HttpStatusCode, code: String, message: String): Nothing = throw StubHttpException(status, code, message)

private fun requirePassword(password: String) {
    if (password.length < MIN_PASSWORD_LENGTH) {
        fail(HttpStatusCode.BadRequest, "PASSWORD_TOO_SHORT", "Password must have at least $MIN_PASSWORD_LENGTH characters")
    }
}

/** Login details the client may send beside [LoginRequest] under other names. */
private class LoginExtras(val branchId: String, val days: Int, val platform: String, val deviceLabel: String)

private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()

private fun ApplicationCall.loginExtras(request: LoginRequest, body: JsonObject) = LoginExtras(
    branchId = request.activeBranchId.ifBlank { body.text("branchId") }.trim(),
    days = ((body["expiresInDays"] as? JsonPrimitive)?.intOrNull ?: 30).coerceIn(1, 365),
    platform = request.platform.ifBlank { this.request.headers["X-Optio-Platform"].orEmpty() },
    deviceLabel = request.deviceLabel.ifBlank { body.text("deviceName") },
)

private fun StubState.recordLogin(user: StubUser?, phone: String, success: Boolean, reason: String, chargedTenge: Long) {
    val module = user?.let { organizations[it.organizationId]?.module } ?: BusinessModule.DISTRIBUTION
    loginHistory += LoginHistoryEntry(
        newId("login"), user?.id, user?.organizationId, module, phone, success, reason, if (success) chargedTenge else 0, now(),
    )
}

private fun StubState.organizationOption(user: StubUser, branch: StubBranch? = null): LoginOrganizationOptionDto {
    val org = organizations.getValue(user.organizationId)
    return LoginOrganizationOptionDto(
        organizationId = org.id,
        organizationName = org.name,
        module = org.module,
        businessType = org.businessType,
        userId = user.id,
        role = user.role,
        position = user.position,
        branchId = branch?.id.orEmpty(),
        branchName = branch?.name.orEmpty(),
    )
}

/** Branches the user may sign in to: every active branch for an owner, the assigned ones otherwise. */
private fun StubState.selectableBranches(user: StubUser): List<StubBranch> {
    val org = organizations.getValue(user.organizationId)
    return org.branches.filter { it.isActive && (user.kind == UserKind.OWNER || it.id in user.branchIds) }
}

private fun guard(deviceTimeMillis: Long?, allowed: Boolean = true, errorCode: String = "", reason: String = "", message: String = "", nextAllowedAt: Long? = null): LoginGuardDto {
    val serverTime = now()
    val zone = java.time.ZoneId.of("Asia/Almaty")
    return LoginGuardDto(
        allowed = allowed,
        branchTimeZoneId = zone.id,
        branchLocalTime = java.time.LocalTime.now(zone).withNano(0).toString(),
        blockedReason = reason,
        errorCode = errorCode,
        nextAllowedAt = nextAllowedAt,
        safeMessage = message,
        serverTimeMillis = serverTime,
        deviceTimeSkewMillis = deviceTimeMillis?.let { it - serverTime },
    )
}

/** The users whose phone and password match [request] (narrowed to its organization when one is given). */
private fun StubState.matchingUsers(request: LoginRequest): List<StubUser> {
    val phone = normalizePhone(request.phone)
    val candidates = users.values.filter { normalizePhone(it.phone) == phone && it.isActive }
        .filter { request.organizationId.isNullOrBlank() || it.organizationId == request.organizationId }
    val matching = candidates.filter { checkPassword(request.password, it.passwordHash) }
    if (matching.isEmpty()) {
        recordLogin(candidates.singleOrNull(), request.phone, false, "INVALID_CREDENTIALS", request.chargedTenge)
        fail(HttpStatusCode.Unauthorized, "INVALID_CREDENTIALS", "Wrong phone number or password")
    }
    return matching
}

/** Sign-in: the steps in order are organization choice, blocks, forced password change, branch choice, TOTP, session. */
private fun StubState.login(request: LoginRequest, extras: LoginExtras): Pair<HttpStatusCode, LoginResponse> {
    val matching = matchingUsers(request)
    if (matching.size > 1) {
        return HttpStatusCode.Conflict to LoginResponse(
            organizations = matching.map { organizationOption(it) },
            requiresOrganizationSelection = true,
            guard = guard(request.deviceTimeMillis),
        )
    }
    val user = matching.single()
    val org = organization(user.organizationId)
    if (org.status == OrganizationStatus.BLOCKED) {
        recordLogin(user, request.phone, false, "ORGANIZATION_BLOCKED", request.chargedTenge)
        return HttpStatusCode.OK to LoginResponse(
            guard = guard(
                request.deviceTimeMillis, allowed = false, errorCode = "ORGANIZATION_BLOCKED", reason = org.blockedReason,
                message = "The organization is blocked" + (if (org.blockedReason.isBlank()) "" else ": ${org.blockedReason}"),
            ),
        )
    }
    val blockedUntil = user.blockedUntil
    if (blockedUntil != null && blockedUntil > now()) {
        recordLogin(user, request.phone, false, "USER_TEMPORARILY_BLOCKED", request.chargedTenge)
        return HttpStatusCode.OK to LoginResponse(
            guard = guard(
                request.deviceTimeMillis, allowed = false, errorCode = "USER_TEMPORARILY_BLOCKED", reason = user.blockReason,
                message = "Sign-in is blocked until the support block ends", nextAllowedAt = blockedUntil,
            ),
        )
    }
    if (user.temporaryPassword) {
        return HttpStatusCode.OK to LoginResponse(
            passwordChangeRequired = PasswordChangeRequiredDto(org.id, user.id),
            guard = guard(request.deviceTimeMillis),
        )
    }
    val branches = selectableBranches(user)
    val branchId = when {
        extras.branchId.isNotBlank() -> branches.firstOrNull { it.id == extras.branchId }?.id
            ?: fail(HttpStatusCode.Forbidden, "BRANCH_NOT_ALLOWED", "The user has no access to branch ${extras.branchId}")
        branches.size > 1 -> return HttpStatusCode.Conflict to LoginResponse(
            organizations = branches.map { organizationOption(user, it) },
            requiresBranchSelection = true,
            guard = guard(request.deviceTimeMillis),
        )
        else -> branches.firstOrNull()?.id.orEmpty()
    }
    if (user.totpSecret != null || request.enforceTwoFactor) {
        return HttpStatusCode.OK to twoFactorStep(user, branchId, extras, request.deviceTimeMillis)
    }
    recordLogin(user, request.phone, true, "", request.chargedTenge)
    return HttpStatusCode.OK to LoginResponse(
        session = signIn(user, branchId, extras.days, extras.platform, extras.deviceLabel),
        guard = guard(request.deviceTimeMillis),
    )
}

/** A pending two-factor step for [user]; one without TOTP gets a new secret and recovery codes to set up. */
private fun StubState.twoFactorStep(user: StubUser, branchId: String, extras: LoginExtras, deviceTimeMillis: Long?): LoginResponse {
    val setupSecret = if (user.totpSecret == null) newTotpSecret() else null
    val challenge = TwoFactorChallenge(
        id = newToken(), userId = user.id, organizationId = user.organizationId, branchId = branchId,
        expiresAt = now() + CHALLENGE_TTL_MS, sessionDays = extras.days, platform = extras.platform,
        deviceLabel = extras.deviceLabel, setupSecret = setupSecret,
        recoveryCodes = if (setupSecret != null) List(8) { randomDigits(8) } else emptyList(),
    )
    twoFactorChallenges[challenge.id] = challenge
    return LoginResponse(
        twoFactorChallenge = TwoFactorChallengeDto(
            challengeId = challenge.id,
            organizationId = user.organizationId,
            userId = user.id,
            expiresAt = challenge.expiresAt,
            status = if (setupSecret != null) "SETUP_REQUIRED" else "PENDING",
            setupSecret = setupSecret.orEmpty(),
            recoveryCodes = challenge.recoveryCodes,
        ),
        guard = guard(deviceTimeMillis),
    )
}

private fun StubState.signIn(user: StubUser, branchId: String, days: Int, platform: String, deviceLabel: String) =
    run {
        user.lastLoginAt = now()
        audit("LOGIN", user.id, user.organizationId, "Signed in on ${platform.ifBlank { "unknown platform" }} ${deviceLabel}".trim())
        sessionDto(openSession(user, branchId, days, platform, deviceLabel))
    }

private fun validateRegistration(request: RegisterOrganizationRequest) {
    if (!request.binOrIin.trim().matches(Regex("[0-9]{12}"))) fail(HttpStatusCode.BadRequest, "INVALID_BIN_OR_IIN", "BIN/IIN must have 12 digits")
    if (request.organizationName.isBlank()) fail(HttpStatusCode.BadRequest, "ORGANIZATION_NAME_REQUIRED", "Organization name is required")
    if (request.ownerFullName.isBlank()) fail(HttpStatusCode.BadRequest, "OWNER_NAME_REQUIRED", "Owner name is required")
    if (normalizePhone(request.phone).length < 10) fail(HttpStatusCode.BadRequest, "INVALID_PHONE", "Phone number is not valid")
    requirePassword(request.password)
}

private fun StubState.register(request: RegisterOrganizationRequest): StubUser {
    validateRegistration(request)
    val owner = createOrganizationWithOwner(
        request.module, request.businessType, request.binOrIin, request.organizationName, request.ownerFullName,
        request.phone, request.password, request.email, request.initialBalanceTenge,
    )
    audit("ORGANIZATION_REGISTERED", owner.id, owner.organizationId, "Registered ${request.organizationName.trim()} (${request.binOrIin.trim()})")
    return owner
}

/** Prints the code it would e-mail and answers 202 with the pending state. */
private fun StubState.sendRegistrationCode(pending: EmailRegistration): RegistrationEmailPendingDto {
    val t = now()
    pending.code = randomDigits(8)
    pending.codeSentAt = t
    pending.expiresAt = t + EMAIL_CODE_TTL_MS
    println("[stub] e-mail to ${pending.request.email}: registration code ${pending.code} for ${pending.request.organizationName}")
    return RegistrationEmailPendingDto("EMAIL_CONFIRMATION_REQUIRED", pending.expiresAt)
}

/** 429 with Retry-After while the last code is younger than 60 s. */
private suspend fun ApplicationCall.resendGate(codeSentAt: Long): Boolean {
    val wait = codeSentAt + EMAIL_RESEND_GATE_MS - now()
    if (wait <= 0) return false
    val seconds = (wait + 999) / 1000
    response.header(HttpHeaders.RetryAfter, seconds.toString())
    respond(HttpStatusCode.TooManyRequests, kz.torvelia.auth.api.ApiError("A new code can be sent in $seconds s", "REGISTRATION_EMAIL_RETRY_LATER"))
    return true
}

private fun StubState.pendingRegistration(resumeToken: String, phone: String, password: String): EmailRegistration {
    val pending = emailRegistrations[resumeToken]
        ?: fail(HttpStatusCode.NotFound, "REGISTRATION_NOT_FOUND", "No registration is waiting for this e-mail confirmation")
    if (normalizePhone(pending.request.phone) != normalizePhone(phone) || !checkPassword(password, pending.passwordHash)) {
        fail(HttpStatusCode.Forbidden, "REGISTRATION_MISMATCH", "Phone or password do not match the registration")
    }
    return pending
}

private val rolePresets = listOf(
    RolePresetDto("owner", "Owner", null, listOf("*"), "Full access to the organization"),
    RolePresetDto("manager", "Manager", null, listOf("employees.view", "reports.view", "products.edit", "counterparties.edit"), "Runs daily work"),
    RolePresetDto("accountant", "Accountant", null, listOf("payments.edit", "reports.view", "billing.view"), "Payments and reports"),
    RolePresetDto("sales_agent", "Sales agent", BusinessModule.DISTRIBUTION, listOf("orders.create", "visits.edit", "counterparties.view"), "Visits outlets and takes orders"),
    RolePresetDto("driver", "Driver", BusinessModule.DISTRIBUTION, listOf("deliveries.view", "deliveries.complete"), "Delivers orders"),
    RolePresetDto("storekeeper", "Storekeeper", BusinessModule.DISTRIBUTION, listOf("stock.view", "stock.move"), "Keeps the warehouse"),
    RolePresetDto("cashier", "Cashier", BusinessModule.RETAIL_OUTLET, listOf("sales.create", "payments.accept"), "Sells at the till"),
    RolePresetDto("buyer", "Buyer", BusinessModule.RETAIL_OUTLET, listOf("orders.create", "stock.view"), "Orders goods for the outlet"),
    RolePresetDto("technologist", "Technologist", BusinessModule.MANUFACTURER, listOf("products.edit", "production.plan"), "Plans production"),
    RolePresetDto("storekeeper", "Storekeeper", BusinessModule.MANUFACTURER, listOf("stock.view", "stock.move"), "Keeps raw materials and goods"),
)

fun Route.authRoutes() {
    post("/api/auth/register") {
        val request = call.receive<RegisterOrganizationRequest>()
        val platform = call.request.headers["X-Optio-Platform"].orEmpty()
        val session = withState {
            val owner = register(request)
            signIn(owner, owner.branchIds.first(), 30, platform, "")
        }
        call.respond(HttpStatusCode.Created, AuthResponse(session))
    }

    post("/api/auth/registration/email/begin") {
        val request = call.receive<RegistrationEmailBeginRequest>()
        val org = request.organization
        if (request.resumeToken.isBlank()) fail(HttpStatusCode.BadRequest, "RESUME_TOKEN_REQUIRED", "Resume token is required")
        if (!org.email.trim().matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(HttpStatusCode.BadRequest, "INVALID_EMAIL", "E-mail is not valid")
        validateRegistration(org)
        val sentAt = withState {
            if (organizations.values.any { it.binOrIin == org.binOrIin.trim() }) {
                fail(HttpStatusCode.Conflict, "ORGANIZATION_EXISTS", "An organization with BIN/IIN ${org.binOrIin} already exists")
            }
            emailRegistrations[request.resumeToken]?.codeSentAt ?: 0L
        }
        if (call.resendGate(sentAt)) return@post
        val pending = withState {
            val entry = emailRegistrations.getOrPut(request.resumeToken) {
                EmailRegistration(request.resumeToken, org, "", "", 0L, 0L)
            }
            entry.request = org
            entry.passwordHash = hashPassword(org.password)
            sendRegistrationCode(entry)
        }
        call.respond(HttpStatusCode.Accepted, pending)
    }

    post("/api/auth/registration/email/renew") {
        val request = call.receive<RegistrationEmailResumeRequest>()
        val sentAt = withState { pendingRegistration(request.resumeToken, request.phone, request.password).codeSentAt }
        if (call.resendGate(sentAt)) return@post
        val pending = withState { sendRegistrationCode(pendingRegistration(request.resumeToken, request.phone, request.password)) }
        call.respond(HttpStatusCode.Accepted, pending)
    }

    post("/api/auth/registration/email/confirm") {
        val request = call.receive<RegistrationEmailConfirmRequest>()
        val platform = call.request.headers["X-Optio-Platform"].orEmpty()
        val response = withState {
            val pending = pendingRegistration(request.resumeToken, request.phone, request.password)
            if (pending.expiresAt <= now()) fail(HttpStatusCode.Gone, "REGISTRATION_CODE_EXPIRED", "The code has expired; request a new one")
            if (pending.code != request.code.trim()) fail(HttpStatusCode.BadRequest, "REGISTRATION_CODE_INVALID", "The code is wrong")
            val owner = register(pending.request.copy(password = request.password))
            emailRegistrations.remove(request.resumeToken)
            if (StubSettings.registrationTotp) twoFactorStep(owner, owner.branchIds.first(), LoginExtras("", 30, platform, ""), null)
            else LoginResponse(session = signIn(owner, owner.branchIds.first(), 30, platform, ""), guard = guard(null))
        }
        call.respond(HttpStatusCode.OK, response)
    }

    post("/api/auth/login") {
        val body = call.receive<JsonObject>()
        val request = stubJson.decodeFromJsonElement(LoginRequest.serializer(), body)
        val extras = call.loginExtras(request, body)
        val (status, response) = withState { login(request, extras) }
        call.respond(status, response)
    }

    post("/api/auth/2fa/verify") {
        val request = call.receive<VerifyTwoFactorRequest>()
        val response = withState {
            val challenge = twoFactorChallenges[request.challengeId]?.takeIf { it.expiresAt > now() }
                ?: run {
                    twoFactorChallenges.remove(request.challengeId)
                    fail(HttpStatusCode.Unauthorized, "TWO_FACTOR_CHALLENGE_EXPIRED", "Two-factor challenge not found or expired")
                }
            val user = user(challenge.organizationId, challenge.userId)
            val secret = challenge.setupSecret ?: user.totpSecret
                ?: fail(HttpStatusCode.Unauthorized, "TWO_FACTOR_CHALLENGE_EXPIRED", "Two-factor challenge not found or expired")
            if (!totpValid(secret, request.code)) {
                recordLogin(user, user.phone, false, "INVALID_TWO_FACTOR_CODE", 0)
                fail(HttpStatusCode.Unauthorized, "INVALID_TWO_FACTOR_CODE", "The two-factor code is wrong")
            }
            twoFactorChallenges.remove(challenge.id)
            if (challenge.setupSecret != null) {
                user.totpSecret = challenge.setupSecret
                user.totpRecoveryCodes = challenge.recoveryCodes.toMutableList()
                audit("TOTP_ENABLED", user.id, user.organizationId, "Two-factor sign-in set up")
            }
            recordLogin(user, user.phone, true, "", 0)
            LoginResponse(
                session = signIn(user, challenge.branchId, challenge.sessionDays, challenge.platform, challenge.deviceLabel),
                guard = guard(null),
            )
        }
        call.respond(HttpStatusCode.OK, response)
    }

    post("/api/auth/password/temporary/complete") {
        val request = call.receive<CompleteTemporaryPasswordRequest>()
        val result = withState {
            val user = matchingUsers(request.login).firstOrNull { it.temporaryPassword }
                ?: fail(HttpStatusCode.Conflict, "PASSWORD_CHANGE_NOT_REQUIRED", "No temporary password is set for this account")
            requirePassword(request.newPassword)
            if (request.newPassword == request.login.password) {
                fail(HttpStatusCode.BadRequest, "PASSWORD_REUSED", "The new password must differ from the temporary one")
            }
            user.passwordHash = hashPassword(request.newPassword)
            user.temporaryPassword = false
            user.accessVersion++
            revokeSessions(user.id)
            audit("TEMPORARY_PASSWORD_CHANGED", user.id, user.organizationId, "Temporary password replaced by the user")
            CompleteTemporaryPasswordResult(changed = true)
        }
        call.respond(HttpStatusCode.OK, result)
    }

    get("/api/auth/session") {
        val session = call.requireSession()
        call.respond(withState { users.getValue(session.userId).toDto(session.branchId) })
    }

    post("/api/auth/logout") {
        val session = call.requireSession()
        withState { sessions.remove(session.token) }
        audit("LOGOUT", session.userId, session.organizationId, "Signed out")
        call.respond(HttpStatusCode.NoContent)
    }

    get("/api/auth/login-history") {
        val user = call.requireUser()
        val history = withState {
            loginHistory.filter {
                it.userId == user.id || (it.userId == null && normalizePhone(it.phone) == normalizePhone(user.phone))
            }.sortedByDescending { it.createdAt }.map {
                LoginHistoryDto(it.id, it.module, it.phone, it.success, it.reason, it.chargedTenge, it.createdAt)
            }
        }
        call.respond(history)
    }

    post("/api/me/profile") {
        val session = call.requireSession()
        val request = call.receive<UpdateMyProfileRequest>()
        if (request.fullName.isBlank()) fail(HttpStatusCode.BadRequest, "FULL_NAME_REQUIRED", "Full name is required")
        if (request.birthDate.isNotBlank() && !request.birthDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            fail(HttpStatusCode.BadRequest, "INVALID_BIRTH_DATE", "Birth date must be YYYY-MM-DD")
        }
        val dto = withState {
            val user = users.getValue(session.userId)
            user.fullName = request.fullName.trim()
            user.email = request.email.trim()
            user.avatarId = request.avatarId
            user.birthDate = request.birthDate
            user.preferredLanguage = request.preferredLanguage.uppercase()
            user.toDto(session.branchId)
        }
        audit("PROFILE_UPDATED", session.userId, session.organizationId, "Own profile updated")
        call.respond(dto)
    }

    get("/api/auth/role-presets") {
        val module = call.request.queryParameters["module"]?.let { name ->
            BusinessModule.entries.firstOrNull { it.name == name }
                ?: fail(HttpStatusCode.BadRequest, "UNKNOWN_MODULE", "Unknown module $name")
        }
        call.respond(rolePresets.filter { module == null || it.module == null || it.module == module })
    }

    post("/api/auth/recovery/request") {
        val request = call.receive<RequestPasswordRecoveryRequest>()
        val phone = normalizePhone(request.phone)
        if (phone.length < 10) fail(HttpStatusCode.BadRequest, "INVALID_PHONE", "Phone number is not valid")
        withState {
            if (users.values.any { normalizePhone(it.phone) == phone && it.isActive }) {
                recoveryCodes.values.removeIf { it.phone == phone }
                val code = RecoveryCode(randomDigits(6), phone, now() + RECOVERY_CODE_TTL_MS)
                recoveryCodes[code.code] = code
                println("[stub] SMS to +$phone: password recovery code ${code.code}")
            }
        }
        // The same answer whether or not the phone is known.
        call.respond(RequestPasswordRecoveryResultDto())
    }

    post("/api/auth/recovery/complete") {
        val request = call.receive<CompletePasswordRecoveryRequest>()
        val result = withState {
            val code = recoveryCodes[request.token.trim()]?.takeIf { it.expiresAt > now() }
                ?: fail(HttpStatusCode.BadRequest, "RECOVERY_TOKEN_INVALID", "The recovery code is wrong or expired")
            requirePassword(request.newPassword)
            val targets = users.values.filter { normalizePhone(it.phone) == code.phone }
            val secrets = targets.mapNotNull { it.totpSecret }
            if (secrets.isNotEmpty() && secrets.none { totpValid(it, request.twoFactorCode) }) {
                if (request.twoFactorCode.isBlank()) {
                    fail(HttpStatusCode.Unauthorized, "TWO_FACTOR_CODE_REQUIRED", "The two-factor code is required")
                }
                fail(HttpStatusCode.Unauthorized, "INVALID_TWO_FACTOR_CODE", "The two-factor code is wrong")
            }
            recoveryCodes.remove(code.code)
            var revoked = 0
            targets.forEach {
                it.passwordHash = hashPassword(request.newPassword)
                it.temporaryPassword = false
                it.accessVersion++
                revoked += revokeSessions(it.id)
                audit("PASSWORD_RECOVERED", it.id, it.organizationId, "Password set through recovery")
            }
            CompletePasswordRecoveryResultDto(true, revoked, "Password changed for ${targets.size} account(s)")
        }
        call.respond(result)
    }
}
