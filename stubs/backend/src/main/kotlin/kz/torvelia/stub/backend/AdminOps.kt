// Stand-in for the product's backend, written from the client code: admin job center and retry, alert center,
// audit log, release center and policy, and demo data.
package kz.torvelia.stub.backend

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kz.torvelia.auth.api.AdminAlertCenterDto
import kz.torvelia.auth.api.AdminAlertEventDto
import kz.torvelia.auth.api.AdminAlertRuleDto
import kz.torvelia.auth.api.AdminAlertRuleUpdateRequest
import kz.torvelia.auth.api.AdminAuditLogEntryDto
import kz.torvelia.auth.api.AdminAuditLogPageDto
import kz.torvelia.auth.api.AdminJobCenterDto
import kz.torvelia.auth.api.AdminJobDto
import kz.torvelia.auth.api.AdminJobRetryRequest
import kz.torvelia.auth.api.AdminJobRetryResultDto
import kz.torvelia.auth.api.AdminReleaseCenterDto
import kz.torvelia.auth.api.AdminReleasePlatformDto
import kz.torvelia.auth.api.AdminReleasePolicyUpdateRequest
import kz.torvelia.auth.api.BillingChargeRunRequest
import kz.torvelia.auth.api.BillingChargeRunResultDto
import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.BusinessType
import kz.torvelia.auth.api.CreateBusinessMovementDocumentRequest
import kz.torvelia.auth.api.DemoSeedSummaryDto
import kz.torvelia.auth.api.MovementDocumentItemDto
import kz.torvelia.auth.api.OrganizationStatus
import kz.torvelia.auth.api.RegisterEmployeeRequest
import kz.torvelia.auth.api.ReleaseVersionUsageDto
import kz.torvelia.auth.api.UpsertBranchRequest
import kz.torvelia.auth.api.UpsertCounterpartyRequest
import kz.torvelia.auth.api.UpsertProductRequest
import kz.torvelia.auth.api.UpsertWarehouseRequest

private const val MAX_JOB_ATTEMPTS = 3
private const val RELEASE_USAGE_WINDOW_DAYS = 30
const val JOB_DAILY_CHARGE = "BILLING_DAILY_CHARGE"

/** A background job as the job center lists it: charge runs and imports are recorded as they happen. */
class StubJob(
    val id: String,
    val organizationId: String,
    val type: String,
    val title: String,
    var status: String,
    var reason: String,
    var attempt: Int = 1,
    val branchId: String = "",
    val userId: String = "",
    var billingDate: String = "",
    val createdAt: Long = now(),
    var updatedAt: Long = createdAt,
)

/** An alert rule; its current value is measured from the state each time the alert center is read. */
class StubAlertRule(
    val code: String,
    val title: String,
    var threshold: Int,
    var windowMinutes: Int,
    var cooldownMinutes: Int,
    var enabled: Boolean = true,
    var channel: String = "IN_APP",
    var destination: String = "",
    var lastTriggeredAt: Long = 0,
    var firing: Boolean = false,
)

private val ALERT_CHANNELS = setOf("IN_APP", "TELEGRAM", "WEBHOOK", "EMAIL")

/** Admin operations records. Read and change only under [withState]. */
object OpsStore {
    val jobs = LinkedHashMap<String, StubJob>()
    /** Retry results by the retry's idempotency key, so a repeated key answers the same. */
    val retries = HashMap<String, AdminJobRetryResultDto>()
    val rules = linkedMapOf(
        "BILLING_CHARGE_FAILURES" to StubAlertRule("BILLING_CHARGE_FAILURES", "Failed daily access charges", 1, 60, 60),
        "JOB_DEAD_LETTER" to StubAlertRule("JOB_DEAD_LETTER", "Jobs out of retry attempts", 1, 1440, 60),
        "CLIENT_ERRORS" to StubAlertRule("CLIENT_ERRORS", "Client error reports", 5, 15, 30),
        "LOW_BRANCH_BALANCE" to StubAlertRule("LOW_BRANCH_BALANCE", "Branches whose balance does not cover today's charges", 1, 0, 240),
    )
    val events = ArrayList<AdminAlertEventDto>()
}

private fun StubJob.deadLetter() = status == "FAILED" && attempt >= MAX_JOB_ATTEMPTS

private fun StubState.retryBlocker(job: StubJob): String? = when {
    job.status != "FAILED" -> "Only failed jobs can be retried (this one is ${job.status})"
    job.deadLetter() -> "The job used all $MAX_JOB_ATTEMPTS attempts"
    job.type != JOB_DAILY_CHARGE -> "Jobs of type ${job.type} cannot be retried"
    organizations[job.organizationId]?.status == OrganizationStatus.BLOCKED -> "The organization is blocked"
    else -> null
}

private fun StubState.jobDto(job: StubJob) = AdminJobDto(
    id = job.id,
    organizationId = job.organizationId,
    organizationName = organizations[job.organizationId]?.name.orEmpty(),
    type = job.type,
    title = job.title,
    status = job.status,
    reason = job.reason,
    attempt = job.attempt,
    maxAttempts = MAX_JOB_ATTEMPTS,
    deadLetter = job.deadLetter(),
    retryable = retryBlocker(job) == null,
    retryIdempotencyKey = "retry-${job.id}-${job.attempt + 1}",
    branchId = job.branchId,
    userId = job.userId,
    billingDate = job.billingDate,
    createdAt = job.createdAt,
    updatedAt = job.updatedAt,
)

fun StubState.jobsOf(organizationId: String?): List<AdminJobDto> =
    OpsStore.jobs.values.filter { organizationId == null || it.organizationId == organizationId }.reversed().map { jobDto(it) }

/** Records a job of any kind (imports); returns it. Call under [withState]. */
fun recordJob(organizationId: String, type: String, title: String, status: String, reason: String): StubJob =
    StubJob(newId("job"), organizationId, type, title, status, reason).also { OpsStore.jobs[it.id] = it }

/** Records an executed charge run as a job, or as the next attempt of [retried]. Call under [withState]. */
fun recordChargeJob(outcome: BillingChargeRunResultDto, branch: StubBranch, user: StubUser, retried: StubJob? = null) {
    val status = when (outcome.status) {
        "CHARGED" -> "SUCCEEDED"
        "FAILED" -> "FAILED"
        else -> "SKIPPED"
    }
    val job = retried ?: StubJob(newId("job"), outcome.organizationId, JOB_DAILY_CHARGE, "Daily access: ${user.fullName} in ${branch.name}",
        status, outcome.reason, branchId = branch.id, userId = user.id, billingDate = outcome.billingDate).also { OpsStore.jobs[it.id] = it }
    if (retried != null) {
        job.attempt++
        job.status = status
        job.reason = outcome.reason
        job.billingDate = outcome.billingDate
        job.updatedAt = now()
    }
}

/** Current value of each rule, measured from the state. */
private fun StubState.measure(rule: StubAlertRule): Int {
    val since = now() - rule.windowMinutes * 60_000L
    return when (rule.code) {
        "BILLING_CHARGE_FAILURES" -> OpsStore.jobs.values.count { it.type == JOB_DAILY_CHARGE && it.status == "FAILED" && it.updatedAt >= since }
        "JOB_DEAD_LETTER" -> OpsStore.jobs.values.count { it.deadLetter() && it.updatedAt >= since }
        "CLIENT_ERRORS" -> clientErrors.count { it.createdAt >= since }
        "LOW_BRANCH_BALANCE" -> organizations.keys.sumOf { id -> billingDiagnostics(id).branches.count { it.status == "LOW_BALANCE" } }
        else -> 0
    }
}

/**
 * Measures every rule and raises an event when an enabled rule reaches its threshold, and again after each cooldown
 * while it stays there (a cooldown of 0 raises no repeats); answers the center.
 */
private fun StubState.alertCenter(): AdminAlertCenterDto {
    val t = now()
    val rules = OpsStore.rules.values.map { rule ->
        val value = measure(rule)
        val firing = rule.enabled && value >= rule.threshold
        val repeat = rule.cooldownMinutes > 0 && t - rule.lastTriggeredAt >= rule.cooldownMinutes * 60_000L
        val raise = firing && (!rule.firing || repeat)
        rule.firing = firing
        if (raise) {
            rule.lastTriggeredAt = t
            val external = rule.channel != "IN_APP"
            if (external) println("[stub] alert ${rule.code} would go by ${rule.channel} to '${rule.destination}': ${rule.title} = $value")
            OpsStore.events += AdminAlertEventDto(
                id = newId("alert"),
                ruleCode = rule.code,
                severity = if (value >= rule.threshold * 2) "CRITICAL" else "WARNING",
                title = rule.title,
                message = "${rule.title}: $value (threshold ${rule.threshold}" +
                    (if (rule.windowMinutes > 0) " in ${rule.windowMinutes} min)" else ")"),
                status = "OPEN",
                triggeredAt = t,
                deliveredAt = if (external) 0L else t,
                deliveryError = if (external) "The stand-in sends nothing by ${rule.channel}; the alert was printed on its console" else "",
            )
        }
        AdminAlertRuleDto(
            code = rule.code, title = rule.title, enabled = rule.enabled, threshold = rule.threshold,
            windowMinutes = rule.windowMinutes, cooldownMinutes = rule.cooldownMinutes, channel = rule.channel,
            destinationConfigured = rule.channel == "IN_APP" || rule.destination.isNotBlank(),
            status = when {
                !rule.enabled -> "DISABLED"
                firing -> "TRIGGERED"
                else -> "OK"
            },
            currentValue = value,
            lastTriggeredAt = rule.lastTriggeredAt,
        )
    }
    fun configured(channel: String) = OpsStore.rules.values.any { it.channel == channel && it.destination.isNotBlank() }
    val email = OpsStore.rules.values.firstOrNull { it.channel == "EMAIL" && it.destination.isNotBlank() }?.destination.orEmpty()
    return AdminAlertCenterDto(
        rules = rules,
        events = OpsStore.events.reversed(),
        telegramConfigured = configured("TELEGRAM"),
        webhookConfigured = configured("WEBHOOK"),
        generatedAt = t,
        emailConfigured = email.isNotEmpty(),
        emailRecipientMasked = if (email.isEmpty()) "" else email.take(2) + "***" + email.substring(email.indexOf('@').coerceAtLeast(0)),
        unreadCount = OpsStore.events.count { it.acknowledgedAt == 0L },
    )
}

private fun StubState.auditDto(entry: AuditEntry): AdminAuditLogEntryDto {
    val actor = entry.actor?.let { users[it] }
    return AdminAuditLogEntryDto(
        id = entry.id,
        organizationId = entry.organizationId.orEmpty(),
        organizationName = entry.organizationId?.let { organizations[it]?.name }.orEmpty(),
        userId = entry.actor.orEmpty(),
        actorName = actor?.fullName ?: if (entry.actor == null) "Системное действие" else entry.actor,
        action = entry.action,
        entityType = entry.action.substringBefore('_'),
        entityLabel = entry.details,
        metadata = mapOf("details" to entry.details),
        result = if (entry.action.endsWith("_FAILED")) "FAILURE" else "SUCCESS",
        createdAt = entry.createdAt,
    )
}

private fun ApplicationCall.adminActorName(): String =
    sessionOrNull()?.let { s -> withState { users[s.userId]?.fullName } } ?: "admin"

private fun StubState.releaseCenter(): AdminReleaseCenterDto {
    val since = now() - RELEASE_USAGE_WINDOW_DAYS * 86_400_000L
    return AdminReleaseCenterDto(
        platforms = releasePolicies.values.map { p ->
            val seen = versionSightings.values.filter { it.platform == p.platform && it.lastSeenAt >= since }
            AdminReleasePlatformDto(
                platform = p.platform,
                currentVersion = p.currentVersion,
                currentBuild = p.currentBuild,
                minimumSupportedVersion = p.minimumSupportedVersion,
                minimumSupportedBuild = p.minimumSupportedBuild,
                forceUpdateEnabled = p.forceUpdateEnabled,
                rolloutPercentage = p.rolloutPercentage,
                updateUrl = p.updateUrl,
                trackedUsers = seen.size,
                versions = seen.groupBy { it.version to it.build }.map { (key, list) ->
                    ReleaseVersionUsageDto(p.platform, key.first, key.second, list.size, list.size * 100.0 / seen.size, list.maxOf { it.lastSeenAt })
                }.sortedByDescending { it.build },
                updatedAt = p.updatedAt,
                updatedBy = p.updatedBy,
            )
        },
        usageWindowDays = RELEASE_USAGE_WINDOW_DAYS,
        generatedAt = now(),
    )
}

private const val DEMO_BIN = "990340000001"
private const val DEMO_PHONE = "+77010000001"
private const val DEMO_PASSWORD = "demo123"

/** Seeds a demo organization through the same functions the endpoints use; answers with what it created. */
private fun StubState.loadDemo(): DemoSeedSummaryDto {
    if (organizations.values.any { it.binOrIin == DEMO_BIN }) {
        return DemoSeedSummaryDto(0, 0, 0, 0, 0, 0, "Demo data is already loaded (BIN $DEMO_BIN); sign in as $DEMO_PHONE / $DEMO_PASSWORD")
    }
    val owner = createOrganizationWithOwner(BusinessModule.DISTRIBUTION, BusinessType.TOO, DEMO_BIN, "Demo Distribution LLP",
        "Demo Owner", DEMO_PHONE, DEMO_PASSWORD, "demo@example.com")
    val org = owner.organizationId
    val main = organization(org).branches.first()
    val second = saveBranch(org, owner.id, UpsertBranchRequest(name = "Astana branch", address = "Astana", timeZoneId = "Asia/Almaty"))
    owner.branchIds += second.id
    val employees = listOf(
        createEmployee(org, owner.id, RegisterEmployeeRequest(org, "manager", "Branch manager", branchId = main.id,
            fullName = "Demo Manager", phone = "+77010000002", password = DEMO_PASSWORD)),
        createEmployee(org, owner.id, RegisterEmployeeRequest(org, "sales_agent", "Sales agent", branchId = second.id,
            fullName = "Demo Agent", phone = "+77010000003", password = DEMO_PASSWORD)),
    )
    val mainStore = saveWarehouse(org, owner.id, UpsertWarehouseRequest(name = "Main warehouse", branchId = main.id, isDefault = true))
    saveWarehouse(org, owner.id, UpsertWarehouseRequest(name = "Astana warehouse", branchId = second.id))
    val products = listOf(
        UpsertProductRequest(sku = "TEA-001", name = "Black tea 100 g", category = "Tea", purchasePriceTenge = 600, salePriceTenge = 850),
        UpsertProductRequest(sku = "SUG-001", name = "Sugar 1 kg", category = "Groceries", unit = "кг", purchasePriceTenge = 450, salePriceTenge = 590),
        UpsertProductRequest(sku = "WAT-001", name = "Water 1.5 l", category = "Drinks", purchasePriceTenge = 180, salePriceTenge = 260),
    ).map { saveProduct(org, owner.id, it.copy(defaultWarehouseId = mainStore.id)) }
    val supplier = saveCounterparty(org, owner.id, UpsertCounterpartyRequest(name = "Demo Supplier", role = "SUPPLIER", businessType = BusinessType.TOO))
    val customer = saveCounterparty(org, owner.id, UpsertCounterpartyRequest(name = "Corner Shop", role = "CUSTOMER",
        branchId = main.id, assignedUserId = employees[1].id, businessType = BusinessType.IP))
    val documents = listOf(
        createMovementDocument(org, owner.id, CreateBusinessMovementDocumentRequest(type = "RECEIPT", warehouseId = mainStore.id,
            counterpartyId = supplier.id, items = products.map { MovementDocumentItemDto(productId = it.id, productName = it.name, quantity = 100.0) })),
        createMovementDocument(org, owner.id, CreateBusinessMovementDocumentRequest(type = "SALE", warehouseId = mainStore.id,
            counterpartyId = customer.id, items = listOf(MovementDocumentItemDto(productId = products[0].id, productName = products[0].name, quantity = 12.0)))),
    )
    audit("DEMO_DATA_LOADED", null, org, "Demo organization seeded")
    return DemoSeedSummaryDto(
        organizations = 1,
        branches = organization(org).branches.size,
        employees = 1 + employees.size,
        counterparties = 2,
        products = products.size,
        movementDocuments = documents.size,
        message = "Demo organization loaded; sign in as $DEMO_PHONE / $DEMO_PASSWORD",
    )
}

fun Route.adminOpsRoutes() {
    OverviewSources.jobs = { orgId -> StubState.jobsOf(orgId) }

    get("/api/admin/jobs") {
        call.requireAdmin()
        call.respond(withState {
            val jobs = OpsStore.jobs.values.toList()
            AdminJobCenterDto(
                generatedAt = now(),
                runningCount = jobs.count { it.status == "RUNNING" },
                failedCount = jobs.count { it.status == "FAILED" && !it.deadLetter() },
                deadLetterCount = jobs.count { it.deadLetter() },
                jobs = jobsOf(null),
                blockedCount = jobs.count { it.status == "FAILED" && organizations[it.organizationId]?.status == OrganizationStatus.BLOCKED },
            )
        })
    }

    post("/api/admin/jobs/retry") {
        call.requireAdmin()
        val request = call.receive<AdminJobRetryRequest>()
        call.respond(withState {
            OpsStore.retries[request.idempotencyKey]?.let { return@withState it }
            val job = OpsStore.jobs[request.jobId]?.takeIf { it.organizationId == request.organizationId }
                ?: notFound("JOB_NOT_FOUND", "Job ${request.jobId} not found in organization ${request.organizationId}")
            retryBlocker(job)?.let { conflict("JOB_NOT_RETRYABLE", it) }
            val branch = branchOf(job.organizationId, job.branchId)
            val user = user(job.organizationId, job.userId)
            val outcome = runDailyCharge(job.organizationId, BillingChargeRunRequest(branch.id, user.id, false, request.idempotencyKey), job)
            audit("JOB_RETRIED", null, job.organizationId, "${job.title}: attempt ${job.attempt}, ${job.status}")
            AdminJobRetryResultDto(true, job.status, outcome.reason, request.idempotencyKey)
                .also { if (request.idempotencyKey.isNotBlank()) OpsStore.retries[request.idempotencyKey] = it }
        })
    }

    get("/api/admin/alerts") {
        call.requireAdmin()
        call.respond(withState { alertCenter() })
    }

    post("/api/admin/alerts") {
        call.requireAdmin()
        val request = call.receive<AdminAlertRuleUpdateRequest>()
        val actor = call.adminActorName()
        call.respond(withState {
            val rule = OpsStore.rules[request.code] ?: notFound("ALERT_RULE_NOT_FOUND", "Alert rule ${request.code} not found")
            val channel = request.channel.trim().uppercase()
            if (channel !in ALERT_CHANNELS) badRequest("INVALID_CHANNEL", "Channel must be one of $ALERT_CHANNELS")
            if (request.threshold < 1) badRequest("INVALID_THRESHOLD", "Threshold must be at least 1")
            if (request.windowMinutes < 0 || request.cooldownMinutes < 0) badRequest("INVALID_WINDOW", "Window and cooldown cannot be negative")
            rule.enabled = request.enabled
            rule.threshold = request.threshold
            rule.windowMinutes = request.windowMinutes
            rule.cooldownMinutes = request.cooldownMinutes
            rule.channel = channel
            if (request.destination.isNotBlank() || channel == "IN_APP") rule.destination = request.destination.trim()
            audit("ALERT_RULE_UPDATED", null, null, "${rule.code} by $actor: enabled ${rule.enabled}, threshold ${rule.threshold}, $channel")
            alertCenter()
        })
    }

    post("/api/admin/alerts/{id}/acknowledge") {
        call.requireAdmin()
        val actor = call.adminActorName()
        call.respond(withState {
            val id = call.parameters["id"]!!
            val index = OpsStore.events.indexOfFirst { it.id == id }
            if (index < 0) notFound("ALERT_NOT_FOUND", "Alert event $id not found")
            val event = OpsStore.events[index]
            if (event.acknowledgedAt == 0L) {
                OpsStore.events[index] = event.copy(status = "ACKNOWLEDGED", acknowledgedAt = now(), acknowledgedBy = actor)
                audit("ALERT_ACKNOWLEDGED", null, null, "${event.ruleCode} event $id by $actor")
            }
            alertCenter()
        })
    }

    get("/api/admin/audit-log") {
        call.requireAdmin()
        val q = call.request.queryParameters
        val limit = (q["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 500)
        val offset = (q["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val from = q["dateFrom"]?.toLongOrNull()
        val to = q["dateTo"]?.toLongOrNull()
        call.respond(withState {
            val branchId = q["branchId"].orEmpty()
            val branchName = organizations.values.flatMap { it.branches }.firstOrNull { it.id == branchId }?.name
            val text = q["query"].orEmpty().trim()
            val matching = auditLog.asReversed().asSequence().map { it to auditDto(it) }.filter { (entry, dto) ->
                (q["organizationId"].isNullOrBlank() || dto.organizationId == q["organizationId"]) &&
                    (q["userId"].isNullOrBlank() || dto.userId == q["userId"]) &&
                    (branchId.isBlank() || entry.details.contains(branchId) || (branchName != null && entry.details.contains(branchName))) &&
                    (q["action"].isNullOrBlank() || dto.action.equals(q["action"], true)) &&
                    (q["result"].isNullOrBlank() || dto.result.equals(q["result"], true)) &&
                    (text.isEmpty() || listOf(dto.action, dto.entityLabel, dto.organizationName, dto.actorName).any { it.contains(text, true) }) &&
                    (from == null || dto.createdAt >= from) && (to == null || dto.createdAt <= to)
            }.map { (_, dto) -> if (branchId.isBlank()) dto else dto.copy(branchId = branchId, branchName = branchName.orEmpty()) }.toList()
            AdminAuditLogPageDto(matching.drop(offset).take(limit), matching.size, limit, offset, now())
        })
    }

    get("/api/admin/releases") {
        call.requireAdmin()
        call.respond(withState { releaseCenter() })
    }

    post("/api/admin/releases") {
        call.requireAdmin()
        val request = call.receive<AdminReleasePolicyUpdateRequest>()
        val actor = call.adminActorName()
        call.respond(withState {
            val policy = releasePolicies[request.platform.trim().lowercase()]
                ?: notFound("PLATFORM_UNKNOWN", "No release policy for platform '${request.platform}'; known: ${releasePolicies.keys}")
            if (request.currentBuild < 1 || request.minimumSupportedBuild < 1) badRequest("INVALID_BUILD", "Builds must be positive")
            if (request.minimumSupportedBuild > request.currentBuild) {
                badRequest("MINIMUM_ABOVE_CURRENT", "The minimum supported build cannot be above the current build")
            }
            if (request.rolloutPercentage !in 0..100) badRequest("INVALID_ROLLOUT", "Rollout must be 0..100 %")
            if (request.currentVersion.isBlank() || request.minimumSupportedVersion.isBlank()) badRequest("VERSION_REQUIRED", "Versions are required")
            policy.currentVersion = request.currentVersion.trim()
            policy.currentBuild = request.currentBuild
            policy.minimumSupportedVersion = request.minimumSupportedVersion.trim()
            policy.minimumSupportedBuild = request.minimumSupportedBuild
            policy.forceUpdateEnabled = request.forceUpdateEnabled
            policy.rolloutPercentage = request.rolloutPercentage
            policy.updateUrl = request.updateUrl.trim()
            policy.updatedAt = now()
            policy.updatedBy = actor
            audit("RELEASE_POLICY_UPDATED", null, null, "${policy.platform}: ${policy.currentVersion} (${policy.currentBuild}), " +
                "minimum ${policy.minimumSupportedBuild}, force ${policy.forceUpdateEnabled}, rollout ${policy.rolloutPercentage} %")
            releaseCenter()
        })
    }

    post("/api/demo/load") {
        val summary = withState { loadDemo() }
        println("[stub] ${summary.message}")
        call.respond(summary)
    }
}
