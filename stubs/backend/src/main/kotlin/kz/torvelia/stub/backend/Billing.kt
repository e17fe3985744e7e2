// Stand-in for the product's backend, written from the client code: organization and branch top-ups, branch
// accounts, daily rates, the daily access charge run, the ledger, diagnostics, and Kaspi QR payments (which
// stay unpaid: no payment provider is reached).
package kz.torvelia.stub.backend

import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kz.torvelia.auth.api.BillingBranchDiagnosticDto
import kz.torvelia.auth.api.BillingChargeRunRequest
import kz.torvelia.auth.api.BillingChargeRunResultDto
import kz.torvelia.auth.api.BillingDiagnosticsDto
import kz.torvelia.auth.api.BillingEmployeeDiagnosticDto
import kz.torvelia.auth.api.BillingOrganizationPolicyDto
import kz.torvelia.auth.api.BillingRuntimeConfigDto
import kz.torvelia.auth.api.BranchBillingAccountDto
import kz.torvelia.auth.api.BranchBillingLedgerDto
import kz.torvelia.auth.api.BranchBillingLedgerEntryDto
import kz.torvelia.auth.api.CreateKaspiQrRequest
import kz.torvelia.auth.api.KaspiPaymentStatusDto
import kz.torvelia.auth.api.KaspiQrPaymentDto
import kz.torvelia.auth.api.OrganizationDto
import kz.torvelia.auth.api.TopUpBalanceRequest
import kz.torvelia.auth.api.UpdateBranchDailyRateRequest
import kz.torvelia.auth.api.UpdateOrganizationDailyRateRequest
import kz.torvelia.auth.api.UserKind

/** Daily rate of a new organization: the amount the client itself assumes per sign-in day (LoginRequest.chargedTenge). */
private const val DEFAULT_DAILY_RATE_TENGE = 150L
private const val KASPI_QR_TTL_MS = 10 * 60_000L

const val OP_TOP_UP = "TOP_UP"
const val OP_ORGANIZATION_TOP_UP = "ORGANIZATION_TOP_UP"
const val OP_DAILY_CHARGE = "DAILY_ACCESS_CHARGE"

class BranchAccount(val id: String, var balanceTenge: Long, var dailyRateTenge: Long, var updatedAt: Long)

/** A Kaspi QR payment of one organization. */
class KaspiPayment(val organizationId: String, val externalId: String, val dto: KaspiQrPaymentDto)

/** Billing records of all organizations. Read and change only under [withState]. */
object BillingStore {
    /** Account by branch id. */
    val accounts = HashMap<String, BranchAccount>()
    /** Daily rate and on/off switch by organization id. */
    val policies = HashMap<String, BillingOrganizationPolicyDto>()
    /** Every ledger entry, oldest first; charges carry a negative amount. */
    val ledger = ArrayList<BranchBillingLedgerEntryDto>()
    /** Results of executed charge runs by idempotency key, so a repeated key charges once. */
    val chargeResults = HashMap<String, BillingChargeRunResultDto>()
    val kaspi = LinkedHashMap<String, KaspiPayment>()
}

fun StubState.billingPolicy(organizationId: String): BillingOrganizationPolicyDto =
    BillingStore.policies.getOrPut(organizationId) { BillingOrganizationPolicyDto(organizationId, true, DEFAULT_DAILY_RATE_TENGE) }

private fun StubState.account(branch: StubBranch): BranchAccount = BillingStore.accounts.getOrPut(branch.id) {
    BranchAccount(newId("account"), 0, billingPolicy(branch.organizationId).dailyRateTenge, now())
}

fun StubState.accountDto(branch: StubBranch): BranchBillingAccountDto {
    val a = account(branch)
    return BranchBillingAccountDto(a.id, branch.organizationId, branch.id, branch.name, "KZT", a.balanceTenge, a.dailyRateTenge, branch.timeZoneId, branch.isActive, a.updatedAt)
}

/** The organization with its unallocated balance and the sum of its branch accounts. Call under [withState]. */
fun StubState.billingOrganizationDto(org: StubOrganization): OrganizationDto = org.toDto().copy(
    branchBillingBalanceTenge = org.branches.sumOf { account(it).balanceTenge },
    legacyUnallocatedBalanceTenge = org.balanceTenge,
)

private fun StubState.addLedger(
    branch: StubBranch?, organizationId: String, operation: String, amount: Long, balanceAfter: Long,
    employeeUserId: String = "", billingDate: String = "", comment: String = "", invoiceNumber: String = "",
    idempotencyKey: String = "", createdBy: String = "",
): BranchBillingLedgerEntryDto = BranchBillingLedgerEntryDto(
    newId("ledger"), organizationId, branch?.id.orEmpty(), branch?.name.orEmpty(), employeeUserId, operation, amount, balanceAfter,
    billingDate, comment, invoiceNumber, idempotencyKey, createdBy, now(),
).also { BillingStore.ledger += it }

private fun StubState.topUpBranch(branch: StubBranch, request: TopUpBalanceRequest, actor: String) {
    if (request.amountTenge <= 0) badRequest("INVALID_AMOUNT", "Top-up amount must be positive")
    val a = account(branch)
    a.balanceTenge += request.amountTenge
    a.updatedAt = now()
    addLedger(branch, branch.organizationId, OP_TOP_UP, request.amountTenge, a.balanceTenge, comment = request.comment,
        invoiceNumber = request.invoiceNumber, idempotencyKey = request.idempotencyKey, createdBy = actor)
    audit("BRANCH_TOP_UP", null, branch.organizationId, "Branch ${branch.name}: +${request.amountTenge} ₸, balance ${a.balanceTenge} ₸")
}

/** True when a ledger entry of [organizationId] already carries this non-blank idempotency key. */
private fun seenKey(organizationId: String, key: String) =
    key.isNotBlank() && BillingStore.ledger.any { it.organizationId == organizationId && it.idempotencyKey == key }

private fun StubState.employeesOfBranch(branch: StubBranch): List<StubUser> =
    users.values.filter { it.organizationId == branch.organizationId && it.isActive && branch.id in it.branchIds }

private fun charges(branchId: String, userId: String, date: String) = BillingStore.ledger.filter {
    it.operationType == OP_DAILY_CHARGE && it.branchId == branchId && it.employeeUserId == userId && it.billingDate == date
}

private fun startOfNextDay(zoneId: String): Long =
    LocalDate.parse(today(zoneId)).plusDays(1).atStartOfDay(ZoneId.of(zoneId)).toInstant().toEpochMilli()

/** One employee's standing for today's charge in [branch]. */
private fun StubState.employeeDiagnostic(branch: StubBranch, user: StubUser): BillingEmployeeDiagnosticDto {
    val date = today(branch.timeZoneId)
    val charged = charges(branch.id, user.id, date).lastOrNull()
    val a = account(branch)
    val (status, code, reason) = when {
        charged != null -> Triple("CHARGED", "ALREADY_CHARGED_TODAY", "Charged ${-charged.amountTenge} ₸ for $date")
        !billingPolicy(branch.organizationId).enabled -> Triple("SKIPPED", "BILLING_DISABLED", "Billing is switched off for the organization")
        a.balanceTenge < a.dailyRateTenge -> Triple("BLOCKED", "INSUFFICIENT_BALANCE", "Balance ${a.balanceTenge} ₸ is below the daily rate ${a.dailyRateTenge} ₸")
        else -> Triple("PENDING", "READY", "Not charged yet for $date; a charge run takes ${a.dailyRateTenge} ₸")
    }
    return BillingEmployeeDiagnosticDto(user.id, user.fullName, branch.id, status, code, reason, date, charged?.createdAt,
        if (charged != null) startOfNextDay(branch.timeZoneId) else null)
}

fun StubState.billingDiagnostics(organizationId: String): BillingDiagnosticsDto {
    val org = organization(organizationId)
    val policy = billingPolicy(org.id)
    return BillingDiagnosticsDto(
        organizationId = org.id,
        generatedAt = now(),
        runtime = BillingRuntimeConfigDto(enabled = true, globalFlagConfigured = false),
        policy = policy,
        branches = org.branches.map { branch ->
            val employees = employeesOfBranch(branch).map { employeeDiagnostic(branch, it) }
            val account = accountDto(branch)
            val pending = employees.count { it.status != "CHARGED" }
            val reasons = buildList {
                if (!policy.enabled) add("Billing is switched off for the organization")
                if (!branch.isActive) add("The branch is inactive")
                if (account.balanceTenge < account.dailyRateTenge * pending) {
                    add("Balance ${account.balanceTenge} ₸ does not cover $pending pending employee(s) at ${account.dailyRateTenge} ₸")
                }
            }
            BillingBranchDiagnosticDto(
                account = account,
                runtimeAllowed = policy.enabled && branch.isActive,
                billableEmployees = employees.size,
                chargedToday = employees.count { it.status == "CHARGED" },
                pendingToday = pending,
                lastChargeAt = BillingStore.ledger.lastOrNull { it.branchId == branch.id && it.operationType == OP_DAILY_CHARGE }?.createdAt,
                nextEligibleAt = if (employees.isNotEmpty() && pending == 0) startOfNextDay(branch.timeZoneId) else null,
                status = when {
                    !policy.enabled || !branch.isActive -> "DISABLED"
                    reasons.isNotEmpty() -> "LOW_BALANCE"
                    else -> "OK"
                },
                reasons = reasons,
                employees = employees,
            )
        },
        unassignedEmployees = users.values.filter { it.organizationId == org.id && it.isActive && it.branchIds.isEmpty() }.map {
            BillingEmployeeDiagnosticDto(it.id, it.fullName, "", "SKIPPED", "NO_BRANCH", "The employee has no branch", today())
        },
    )
}

/** A date filter value as epoch millis: "2026-01-31" (start of that day, or its end for [endOfDay]) or raw millis. */
private fun dateBound(value: String?, endOfDay: Boolean): Long? {
    val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    v.toLongOrNull()?.let { return it }
    val day = runCatching { LocalDate.parse(v.take(10)) }.getOrElse { badRequest("INVALID_DATE", "Dates must be yyyy-MM-dd, not $v") }
    return (if (endOfDay) day.plusDays(1) else day).atStartOfDay(ZoneId.of("Asia/Almaty")).toInstant().toEpochMilli() - (if (endOfDay) 1 else 0)
}

fun StubState.billingLedger(
    organizationId: String, branchId: String? = null, employeeUserId: String? = null, operationType: String? = null,
    dateFrom: String? = null, dateTo: String? = null, limit: Int? = null,
): BranchBillingLedgerDto {
    organization(organizationId)
    val from = dateBound(dateFrom, false)
    val to = dateBound(dateTo, true)
    val entries = BillingStore.ledger.filter {
        it.organizationId == organizationId &&
            (branchId.isNullOrBlank() || it.branchId == branchId) &&
            (employeeUserId.isNullOrBlank() || it.employeeUserId == employeeUserId) &&
            (operationType.isNullOrBlank() || it.operationType.equals(operationType, true)) &&
            (from == null || it.createdAt >= from) && (to == null || it.createdAt <= to)
    }
    return BranchBillingLedgerDto(
        organizationId = organizationId,
        branchId = branchId.orEmpty(),
        totalTopUpTenge = entries.filter { it.amountTenge > 0 }.sumOf { it.amountTenge },
        totalChargedTenge = -entries.filter { it.amountTenge < 0 }.sumOf { it.amountTenge },
        entries = entries.reversed().take((limit ?: 500).coerceIn(1, 500)),
    )
}

/**
 * Charges [userId]'s daily access in [branchId] once per day in the branch's time zone. A dry run only says what
 * would happen; an executed run with an idempotency key already used answers the earlier result. An executed run is
 * recorded as a job, or as the next attempt of the [retried] job. Call under [withState].
 */
fun StubState.runDailyCharge(organizationId: String, request: BillingChargeRunRequest, retried: StubJob? = null): BillingChargeRunResultDto {
    val key = request.idempotencyKey.trim()
    if (!request.dryRun && key.isNotEmpty()) BillingStore.chargeResults[key]?.let { return it }
    val branch = branchOf(organizationId, request.branchId)
    val user = user(organizationId, request.userId)
    val date = today(branch.timeZoneId)
    val a = account(branch)
    fun result(status: String, code: String, reason: String, executed: Boolean = false, entry: BranchBillingLedgerEntryDto? = null) =
        BillingChargeRunResultDto(organizationId, branch.id, user.id, request.dryRun, executed, status, code, reason, date, a.dailyRateTenge, key, entry)
    val outcome = when {
        !billingPolicy(organizationId).enabled -> result("SKIPPED", "BILLING_DISABLED", "Billing is switched off for the organization")
        !branch.isActive -> result("SKIPPED", "BRANCH_INACTIVE", "Branch ${branch.name} is inactive")
        !user.isActive -> result("SKIPPED", "USER_INACTIVE", "${user.fullName} is inactive")
        user.kind != UserKind.OWNER && branch.id !in user.branchIds -> result("SKIPPED", "USER_NOT_IN_BRANCH", "${user.fullName} is not assigned to ${branch.name}")
        charges(branch.id, user.id, date).isNotEmpty() -> result("SKIPPED", "ALREADY_CHARGED_TODAY", "${user.fullName} is already charged for $date")
        a.dailyRateTenge <= 0 -> result("SKIPPED", "ZERO_RATE", "The daily rate of ${branch.name} is 0 ₸")
        a.balanceTenge < a.dailyRateTenge -> result("FAILED", "INSUFFICIENT_BALANCE", "Balance ${a.balanceTenge} ₸ is below the daily rate ${a.dailyRateTenge} ₸")
        request.dryRun -> result("WOULD_CHARGE", "READY", "${a.dailyRateTenge} ₸ would be charged for $date")
        else -> {
            a.balanceTenge -= a.dailyRateTenge
            a.updatedAt = now()
            val entry = addLedger(branch, organizationId, OP_DAILY_CHARGE, -a.dailyRateTenge, a.balanceTenge, employeeUserId = user.id,
                billingDate = date, comment = "Daily access of ${user.fullName}", idempotencyKey = key, createdBy = "admin")
            result("CHARGED", "CHARGED", "${a.dailyRateTenge} ₸ charged for $date", executed = true, entry = entry)
        }
    }
    if (!request.dryRun) {
        if (key.isNotEmpty()) BillingStore.chargeResults[key] = outcome
        recordChargeJob(outcome, branch, user, retried)
        audit(if (outcome.status == "FAILED") "BILLING_CHARGE_FAILED" else "BILLING_CHARGE_RUN", null, organizationId,
            "${user.fullName} in ${branch.name}: ${outcome.status} ${outcome.reasonCode}")
    }
    return outcome
}

fun Route.billingRoutes() {
    OverviewSources.billing = { orgId -> StubState.billingDiagnostics(orgId) }
    OverviewSources.ledger = { orgId -> StubState.billingLedger(orgId, limit = 50) }

    post("/api/admin/organizations/{org}/balance/top-up") {
        call.requireAdmin()
        val request = call.receive<TopUpBalanceRequest>()
        call.respond(withState {
            val org = organization(call.parameters["org"]!!)
            if (!seenKey(org.id, request.idempotencyKey)) {
                if (request.branchId.isNotBlank()) {
                    topUpBranch(branchOf(org.id, request.branchId), request, "admin")
                } else {
                    if (request.amountTenge <= 0) badRequest("INVALID_AMOUNT", "Top-up amount must be positive")
                    org.balanceTenge += request.amountTenge
                    addLedger(null, org.id, OP_ORGANIZATION_TOP_UP, request.amountTenge, org.balanceTenge, comment = request.comment,
                        invoiceNumber = request.invoiceNumber, idempotencyKey = request.idempotencyKey, createdBy = "admin")
                    audit("BALANCE_TOP_UP", null, org.id, "+${request.amountTenge} ₸, balance ${org.balanceTenge} ₸")
                }
            }
            billingOrganizationDto(org)
        })
    }

    get("/api/admin/organizations/{org}/billing/branches") {
        call.requireAdmin()
        call.respond(withState { organization(call.parameters["org"]!!).branches.map { accountDto(it) } })
    }

    post("/api/admin/organizations/{org}/billing/branches/{branch}/top-up") {
        call.requireAdmin()
        val request = call.receive<TopUpBalanceRequest>()
        call.respond(withState {
            val branch = branchOf(call.parameters["org"]!!, call.parameters["branch"]!!)
            if (!seenKey(branch.organizationId, request.idempotencyKey)) topUpBranch(branch, request, "admin")
            accountDto(branch)
        })
    }

    post("/api/admin/organizations/{org}/billing/branches/{branch}/rate") {
        call.requireAdmin()
        val request = call.receive<UpdateBranchDailyRateRequest>()
        if (request.dailyRateTenge < 0) badRequest("INVALID_RATE", "Daily rate cannot be negative")
        call.respond(withState {
            val branch = branchOf(call.parameters["org"]!!, call.parameters["branch"]!!)
            account(branch).apply { dailyRateTenge = request.dailyRateTenge; updatedAt = now() }
            audit("BRANCH_RATE_UPDATED", null, branch.organizationId, "Branch ${branch.name}: ${request.dailyRateTenge} ₸ a day")
            accountDto(branch)
        })
    }

    post("/api/admin/organizations/{org}/billing/rate") {
        call.requireAdmin()
        val request = call.receive<UpdateOrganizationDailyRateRequest>()
        if (request.dailyRateTenge < 0) badRequest("INVALID_RATE", "Daily rate cannot be negative")
        call.respond(withState {
            val org = organization(call.parameters["org"]!!)
            BillingStore.policies[org.id] = billingPolicy(org.id).copy(dailyRateTenge = request.dailyRateTenge)
            org.branches.forEach { account(it).apply { dailyRateTenge = request.dailyRateTenge; updatedAt = now() } }
            audit("ORGANIZATION_RATE_UPDATED", null, org.id, "All branches: ${request.dailyRateTenge} ₸ a day")
            org.branches.map { accountDto(it) }
        })
    }

    post("/api/admin/organizations/{org}/billing/charge") {
        call.requireAdmin()
        val request = call.receive<BillingChargeRunRequest>()
        call.respond(withState { runDailyCharge(call.parameters["org"]!!, request) })
    }

    get("/api/admin/organizations/{org}/billing/ledger") {
        call.requireAdmin()
        val q = call.request.queryParameters
        call.respond(withState {
            billingLedger(call.parameters["org"]!!, q["branchId"], q["employeeUserId"], q["operationType"], q["dateFrom"], q["dateTo"], q["limit"]?.toIntOrNull())
        })
    }

    get("/api/admin/organizations/{org}/billing/diagnostics") {
        call.requireAdmin()
        call.respond(withState { billingDiagnostics(call.parameters["org"]!!) })
    }

    post("/api/payments/kaspi/qr") {
        val session = call.requireWritableSession()
        val request = call.receive<CreateKaspiQrRequest>()
        if (request.amountTenge <= 0) badRequest("INVALID_AMOUNT", "Amount must be positive")
        if (request.receiptTitle.isBlank()) badRequest("RECEIPT_TITLE_REQUIRED", "Receipt title is required")
        call.respond(withState {
            BillingStore.kaspi.values.firstOrNull {
                request.externalId.isNotBlank() && it.organizationId == session.organizationId && it.externalId == request.externalId
            }?.dto ?: run {
                val id = newId("kaspi")
                val dto = KaspiQrPaymentDto(
                    paymentId = id,
                    qrPayload = "kaspi-qr:$id?amount=${request.amountTenge}",
                    amountTenge = request.amountTenge,
                    status = "UNPAID",
                    expiresAt = now() + KASPI_QR_TTL_MS,
                    sandbox = true,
                    message = "Stand-in: no payment provider is reached, so this payment stays unpaid",
                    qrAmountTenge = request.amountTenge,
                    amountMatchesReceipt = true,
                )
                BillingStore.kaspi[id] = KaspiPayment(session.organizationId, request.externalId, dto)
                audit("KASPI_QR_CREATED", session.userId, session.organizationId,
                    "${request.receiptTitle}: ${request.amountTenge} ₸ by ${request.cashierName} ${request.comment}".trim())
                dto
            }
        })
    }

    get("/api/payments/kaspi/{id}/status") {
        val session = call.requireSession()
        val id = call.parameters["id"]!!
        call.respond(withState {
            val payment = BillingStore.kaspi[id]?.takeIf { it.organizationId == session.organizationId }
                ?: notFound("PAYMENT_NOT_FOUND", "Payment $id not found")
            val expired = (payment.dto.expiresAt ?: Long.MAX_VALUE) < now()
            KaspiPaymentStatusDto(
                paymentId = id,
                status = "UNPAID",
                paid = false,
                message = if (expired) "The QR code expired at ${Instant.ofEpochMilli(payment.dto.expiresAt!!)}; nothing was paid"
                else "Waiting for payment; the stand-in reaches no payment provider, so it stays unpaid",
            )
        })
    }
}
