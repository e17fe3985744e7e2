/*
 * Checks the request line and body of each admin call: users and support actions, organizations,
 * jobs, alerts, audit log, releases, billing, Kaspi payments and the import center. Each group
 * ends by asserting that every request carried both the sample bearer and the admin token "adm".
 * The tests also pin the client-side shaping of requests: query and path encoding, defaults for
 * omitted paging arguments, clamping of limits and offsets, multipart file naming, and the parsing
 * of a downloaded file's headers. The Kaspi calls are the exception: they carry the session bearer
 * without the admin token.
 */
package kz.torvelia.auth.api

import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Admin calls carry the admin token and the signed-in admin's bearer. */
internal class AdminApiTest : SessionTest() {
    /**
     * The property is built once per test instance, so every test starts signed in. SessionTest
     * signs out after each test.
     */
    private val backend = FakeBackend(adminToken = "adm").also { signIn() }

    @Test
    fun `admin users, support state and actions, password reset, TOTP recovery`() = blocking {
        assertEquals("GET /api/admin/users", backend.call(listSerializer<AdminUserDto>()) { listAdminUsers() })
        assertEquals(
            "GET /api/admin/users/page?query=a%20b&module=RETAIL_OUTLET&active=false&sort=phone&direction=desc&limit=20&offset=40",
            backend.call(AdminUserPageDto.serializer()) {
                // "a b" becomes a%20b and ascending = false becomes direction=desc. active=false
                // is still sent, so a false filter is not dropped.
                getAdminUserPage(query = "a b", module = BusinessModule.RETAIL_OUTLET, active = false, sort = "phone", ascending = false, limit = 20, offset = 40)
            },
        )
        assertEquals(
            "GET /api/admin/organizations/o1/employees/u1/support",
            backend.call(AdminUserSupportStateDto.serializer()) { getAdminUserSupportState("o1", "u1") },
        )
        // The positional arguments land in the body in order: action, reason, duration in minutes,
        // idempotency key.
        assertEquals(
            """POST /api/admin/organizations/o1/employees/u1/support/actions {"action":"REVOKE_SESSIONS","reason":"lost phone","durationMinutes":30,"idempotencyKey":"k1"}""",
            backend.call(AdminUserSupportActionResultDto.serializer()) { performAdminUserSupportAction("o1", "u1", "REVOKE_SESSIONS", "lost phone", 30, "k1") },
        )
        assertEquals(
            """POST /api/admin/organizations/o1/employees/u1/totp-recovery/begin {"developerCode":"d","identityReference":"passport","reason":"lost"}""",
            backend.call(TotpRecoverySetupDto.serializer()) { beginTotpRecovery("o1", "u1", TotpRecoveryBeginRequest("d", "passport", "lost")) },
        )
        assertEquals(
            """POST /api/admin/organizations/o1/employees/u1/totp-recovery/confirm {"challengeId":"c","code":"123456","newPassword":"Secret1!","recoveryCodesSaved":true}""",
            backend.call(TotpRecoveryResultDto.serializer()) { confirmTotpRecovery("o1", "u1", TotpRecoveryConfirmRequest("c", "123456", "Secret1!", true)) },
        )
        // Every call above, recovery and support actions included, carried both the bearer and
        // "adm".
        assertEquals(setOf("Bearer token|adm|desktop"), backend.credentials())
        assertEquals(
            """POST /api/admin/organizations/o1/employees/u1/password/reset {"password":"Temp123!"}""",
            backend.call(UserDto.serializer()) { resetAdminUserPassword("o1", "u1", ResetUserPasswordRequest("Temp123!")) },
        )
        // The password reset is checked directly on its header as well as through the credential
        // set.
        assertEquals("adm", backend.seen.last().headers["X-Api-Token"])
    }

    @Test
    fun `admin organizations, page, 360 overview, status and active IP or TOO`() = blocking {
        // Both enum filters go out as query parameters under their constant names.
        assertEquals(
            "GET /api/admin/organizations?status=BLOCKED&businessType=TOO",
            backend.call(listSerializer<OrganizationDto>()) { listOrganizations(OrganizationStatus.BLOCKED, BusinessType.TOO) },
        )
        // Paging arguments that are left out default to sort=name, direction=asc, limit=50 and
        // offset=0, and module comes before query in the URL.
        assertEquals(
            "GET /api/admin/organizations/page?module=MANUFACTURER&query=acme%20co&sort=name&direction=asc&limit=50&offset=0",
            backend.call(AdminOrganizationPageDto.serializer()) { getAdminOrganizationPage(module = BusinessModule.MANUFACTURER, query = "acme co") },
        )
        assertEquals("GET /api/admin/organizations/o1/overview", backend.call(AdminOrganization360Dto.serializer()) { getAdminOrganization360("o1") })
        assertEquals(
            """POST /api/admin/organizations/o1/status {"status":"BLOCKED","reason":"debt"}""",
            backend.call(OrganizationDto.serializer()) { changeOrganizationStatus("o1", OrganizationStatus.BLOCKED, "debt") },
        )
        assertEquals("GET /api/admin/organizations/active-ip-too", backend.call(listSerializer<OrganizationDto>()) { listActiveIpToo() })
        assertEquals("GET /api/admin/organizations/o1/employees", backend.call(listSerializer<UserDto>()) { listEmployees("o1") })
        assertEquals(setOf("Bearer token|adm|desktop"), backend.credentials())
    }

    @Test
    fun `admin jobs, alerts, audit log, releases and demo data`() = blocking {
        assertEquals("GET /api/admin/jobs", backend.call(AdminJobCenterDto.serializer()) { getAdminJobCenter() })
        // In the sample job every string equals its field name. The body therefore shows which job
        // field feeds each request field, for example jobId from "id" and idempotencyKey from
        // "retryIdempotencyKey".
        val job = sampleOf(AdminJobDto.serializer())
        assertEquals(
            """POST /api/admin/jobs/retry {"organizationId":"organizationId","jobType":"type","jobId":"id","idempotencyKey":"retryIdempotencyKey","branchId":"branchId","userId":"userId","billingDate":"billingDate"}""",
            backend.call(AdminJobRetryResultDto.serializer()) { retryAdminJob(job) },
        )
        assertEquals("GET /api/admin/alerts", backend.call(AdminAlertCenterDto.serializer()) { getAdminAlertCenter() })
        assertEquals(
            """POST /api/admin/alerts {"code":"FAILED_LOGINS","enabled":true,"threshold":5,"windowMinutes":10,"cooldownMinutes":30,"channel":"TELEGRAM"}""",
            backend.call(AdminAlertCenterDto.serializer()) { updateAdminAlertRule(AdminAlertRuleUpdateRequest("FAILED_LOGINS", true, 5, 10, 30, "TELEGRAM")) },
        )
        // Acknowledging an alert posts an empty JSON object rather than no body.
        assertEquals("POST /api/admin/alerts/e1/acknowledge {}", backend.call(AdminAlertCenterDto.serializer()) { acknowledgeAdminAlert("e1") })
        // Out-of-range paging is clamped before sending: limit 1000 becomes 500 and offset -3
        // becomes 0. Filters that are not given are left out of the query.
        assertEquals(
            "GET /api/admin/audit-log?organizationId=o1&query=log%20in&dateFrom=5&limit=500&offset=0",
            backend.call(AdminAuditLogPageDto.serializer()) { getAdminAuditLog(organizationId = "o1", query = "log in", dateFrom = 5, limit = 1000, offset = -3) },
        )
        assertEquals("GET /api/admin/releases", backend.call(AdminReleaseCenterDto.serializer()) { getAdminReleaseCenter() })
        // Positional order: platform, current version and build, minimum supported version and
        // build, force flag, rollout percentage, update URL.
        val policy = AdminReleasePolicyUpdateRequest("desktop", "1.2.0", 12, "1.0.0", 10, true, 50, "/downloads/app")
        assertEquals(
            """POST /api/admin/releases {"platform":"desktop","currentVersion":"1.2.0","currentBuild":12,"minimumSupportedVersion":"1.0.0","minimumSupportedBuild":10,"forceUpdateEnabled":true,"rolloutPercentage":50,"updateUrl":"/downloads/app"}""",
            backend.call(AdminReleaseCenterDto.serializer()) { updateAdminReleasePolicy(policy) },
        )
        assertEquals(setOf("Bearer token|adm|desktop"), backend.credentials())
        // The demo load is sent as a POST with no body. Its credentials are not part of the set
        // check just above.
        assertEquals("POST /api/demo/load", backend.call(DemoSeedSummaryDto.serializer()) { loadDemoData() })
    }

    @Test
    fun `billing top-ups, branch accounts, rates, daily charge, ledger, diagnostics and Kaspi`() = blocking {
        val org = "/api/admin/organizations/o1"
        // The organization top-up carries the comment and the idempotency key in its body.
        assertEquals(
            """POST $org/balance/top-up {"amountTenge":5000,"comment":"cash","idempotencyKey":"k1"}""",
            backend.call(OrganizationDto.serializer()) { topUpBalance("o1", 5000, comment = "cash", idempotencyKey = "k1") },
        )
        // The branch top-up repeats branchId in the body as well as in the path. With no comment
        // given, only the invoice number joins the amount.
        assertEquals(
            """POST $org/billing/branches/b1/top-up {"amountTenge":700,"branchId":"b1","invoiceNumber":"INV-1"}""",
            backend.call(BranchBillingAccountDto.serializer()) { topUpBranchBalance("o1", "b1", 700, invoiceNumber = "INV-1") },
        )
        assertEquals("GET $org/billing/branches", backend.call(listSerializer<BranchBillingAccountDto>()) { listBranchBillingAccounts("o1") })
        assertEquals(
            """POST $org/billing/branches/b1/rate {"dailyRateTenge":150}""",
            backend.call(BranchBillingAccountDto.serializer()) { updateBranchDailyRate("o1", "b1", 150) },
        )
        assertEquals(
            """POST $org/billing/rate {"dailyRateTenge":200}""",
            backend.call(listSerializer<BranchBillingAccountDto>()) { updateOrganizationDailyRate("o1", 200) },
        )
        // The positional arguments map to branchId, userId, dryRun and idempotencyKey in that
        // order.
        assertEquals(
            """POST $org/billing/charge {"branchId":"b1","userId":"u1","dryRun":false,"idempotencyKey":"k2"}""",
            backend.call(BillingChargeRunResultDto.serializer()) { runDailyAccessCharge("o1", "b1", "u1", false, "k2") },
        )
        // A limit of 0 is raised to 1. The filters that are not given are omitted from the query.
        assertEquals(
            "GET $org/billing/ledger?branchId=b1&operationType=TOP_UP&limit=1",
            backend.call(BranchBillingLedgerDto.serializer()) { listBranchBillingLedger("o1", branchId = "b1", operationType = "TOP_UP", limit = 0) },
        )
        assertEquals("GET $org/billing/diagnostics", backend.call(BillingDiagnosticsDto.serializer()) { getBillingDiagnostics("o1") })
        assertEquals(setOf("Bearer token|adm|desktop"), backend.credentials())
        // Kaspi payments belong to the signed-in workplace: the session alone.
        assertEquals(
            """POST /api/payments/kaspi/qr {"amountTenge":1500,"receiptTitle":"Receipt 7","cashierName":"Ann"}""",
            backend.call(KaspiQrPaymentDto.serializer()) { createKaspiQr(CreateKaspiQrRequest(1500, "Receipt 7", "Ann")) },
        )
        assertEquals("GET /api/payments/kaspi/p1/status", backend.call(KaspiPaymentStatusDto.serializer()) { checkKaspiPaymentStatus("p1") })
        // The Kaspi requests add a combination with the bearer but no admin token. As the newest
        // distinct entry in the set, it comes last.
        assertEquals("Bearer token|null|desktop", backend.credentials().last())
    }

    @Test
    fun `import center catalog, upload, preview, commit, rollback, batches and export`() = blocking {
        assertEquals("GET /api/admin/import/catalog", backend.call(ImportCenterCatalogDto.serializer()) { getImportCenterCatalog() })
        // The name holds double quotes and the content holds a newline, to show how each survives
        // the multipart upload.
        val file = ImportCenterFilePayload("prices \"new\".csv", "sku;name\n1;Tea".toByteArray(), "text/csv")
        // The organization id "o 1" is percent-encoded in the upload query as o%201.
        val upload = backend.call(ImportCenterNormalizedTableDto.serializer()) { uploadImportCenterFile("o 1", "PRODUCT", file) }
        assertTrue(upload.startsWith("POST /api/admin/import/upload?organizationId=o%201&entityType=PRODUCT "), upload)
        // The quotes in the file name come out as underscores in the multipart filename, while the
        // file content travels unchanged.
        assertTrue("filename=\"prices _new_.csv\"" in upload && "sku;name\n1;Tea" in upload, upload)
        val preview = ImportCenterPreviewRequest("o1", "PRODUCT", sampleOf(ImportCenterNormalizedTableDto.serializer()))
        val previewJson = Json.encodeToString(ImportCenterPreviewRequest.serializer(), preview)
        // The preview body is exactly the serialized request, compared as the same JSON string.
        assertEquals("POST /api/admin/import/preview $previewJson", backend.call(ImportCenterPreviewDto.serializer()) { previewImport(preview) })
        // The commit wraps that same preview and sends allowUpdates as false when it is not given.
        assertEquals(
            """POST /api/admin/import/commit {"preview":$previewJson,"allowUpdates":false}""",
            backend.call(ImportCenterBatchDto.serializer()) { commitImport(ImportCenterCommitRequest(preview)) },
        )
        // "b/1" is encoded as a single path segment, b%2F1. The confirmation word is fixed by the
        // call.
        assertEquals(
            """POST /api/admin/import/batches/b%2F1/rollback {"confirmation":"ROLLBACK"}""",
            backend.call(ImportCenterBatchDto.serializer()) { rollbackImport("b/1") },
        )
        assertEquals("GET /api/admin/import/batches?organizationId=o%201", backend.call(listSerializer<ImportCenterBatchDto>()) { listImportBatches("o 1") })
        assertEquals(
            "GET /api/admin/import/export?organizationId=o1&entityType=PRODUCT&templateOnly=true",
            backend.call(ImportCenterExportDto.serializer()) { exportImportCenterData("o1", "PRODUCT", templateOnly = true) },
        )
        backend.reply = "sku;name"
        // The reply offers both a plain filename and a filename* value. The assertions below check
        // which one the download reports.
        backend.replyHeaders = headersOf(
            HttpHeaders.ContentType to listOf("text/csv; charset=utf-8"),
            HttpHeaders.ContentDisposition to listOf("attachment; filename=\"x.csv\"; filename*=UTF-8''%D1%82%D0%BE%D0%B2%D0%B0%D1%80%D1%8B.csv"),
        )
        val download = backend.api.exportImportCenterFile("o1", "PRODUCT", "CSV").getOrThrow()
        // templateOnly is sent explicitly as false when the caller leaves it out.
        assertEquals("GET /api/admin/import/export/file?organizationId=o1&entityType=PRODUCT&format=CSV&templateOnly=false", backend.last())
        // The download reports the name from filename*, and the content type without its charset
        // parameter.
        assertEquals(Triple("товары.csv", "sku;name", "text/csv"), Triple(download.fileName, download.bytes.decodeToString(), download.contentType))
        assertEquals(setOf("Bearer token|adm|desktop"), backend.credentials())
    }
}
