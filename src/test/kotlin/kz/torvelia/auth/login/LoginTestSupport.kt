/*
 * Shared by the screen tests: OptioAuthApi on a Ktor MockEngine answering by path, an in-memory
 * credential store that applies the real PIN and saved-login rules, sample DTOs, and UI finders.
 */
package kz.torvelia.auth.login

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kz.torvelia.auth.ClientDeviceIdentity
import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.BusinessType
import kz.torvelia.auth.api.LocalPinCredentials
import kz.torvelia.auth.api.LoginResponse
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.OrganizationDto
import kz.torvelia.auth.api.OrganizationStatus
import kz.torvelia.auth.api.PinCheck
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SessionDto
import kz.torvelia.auth.api.UserDto
import kz.torvelia.auth.api.UserKind
import kz.torvelia.auth.api.checkLocalPin
import kz.torvelia.auth.api.sanitizeSavedLogin

/**
 * ignoreUnknownKeys lets replies carry fields the DTOs lack. encodeDefaults writes default-valued
 * fields into the bodies loginReply builds.
 */
internal val testJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

internal class Reply(val status: HttpStatusCode, val body: String)

internal fun ok(body: String) = Reply(HttpStatusCode.OK, body)

/**
 * Defaults to 200; the organization-choice test passes Conflict.
 */
internal fun loginReply(response: LoginResponse, status: HttpStatusCode = HttpStatusCode.OK) =
    Reply(status, testJson.encodeToString(LoginResponse.serializer(), response))

/** Answers each request through route(path, body) and records every path and body it saw. */
internal class FakeBackend(private val route: (path: String, body: String) -> Reply) {
    /**
     * A synchronized list, since the engine appends from request coroutines while the test thread
     * reads.
     */
    val calls: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    val api = OptioAuthApi(
        baseUrl = "http://127.0.0.1",
        client = HttpClient(MockEngine { request ->
            val body = (request.body as? TextContent)?.text.orEmpty()
            // Records the encoded path and text body before routing; a non-text body is recorded
            // as empty.
            calls += request.url.encodedPath to body
            val reply = route(request.url.encodedPath, body)
            // Every reply is labelled JSON whatever the status, so ContentNegotiation can decode
            // error bodies too.
            respond(reply.body, reply.status, headersOf(HttpHeaders.ContentType, "application/json"))
        }) {
            install(ContentNegotiation) { json(testJson) }
        },
    )

    /**
     * The paths alone, in request order.
     */
    fun paths() = calls.map { it.first }
}

/** Keeps accounts and PINs in memory; PIN checks and saving use the stores' own rules. */
internal class MemoryCredentials : LoginCredentialAccess {
    /**
     * Newest first; save inserts at index 0.
     */
    val accounts = mutableListOf<SavedLoginCredentials>()
    val pins = mutableListOf<LocalPinCredentials>()

    @Synchronized override fun loadAll() = accounts.toList()

    @Synchronized override fun save(credentials: SavedLoginCredentials) {
        // Matches on phone plus organizationId. The earlier record is passed to
        // sanitizeSavedLogin, so the new one can be combined with it.
        val previous = accounts.firstOrNull { it.phone == credentials.phone && it.organizationId == credentials.organizationId }
        // Returns false and changes nothing when no earlier record matched.
        accounts.remove(previous)
        accounts.add(0, sanitizeSavedLogin(credentials, previous))
    }

    /**
     * Removes both the account and its PIN for the pair.
     */
    @Synchronized override fun remove(phone: String, organizationId: String) {
        accounts.removeAll { it.phone == phone && it.organizationId == organizationId }
        pins.removeAll { it.phone == phone && it.organizationId == organizationId }
    }

    @Synchronized override fun clear() {
        accounts.clear()
        pins.clear()
    }

    @Synchronized override fun savePin(credentials: LocalPinCredentials) {
        // Keeps at most one PIN per phone and organization, newest first.
        pins.removeAll { it.phone == credentials.phone && it.organizationId == credentials.organizationId }
        pins.add(0, credentials)
    }

    @Synchronized override fun verifyPin(phone: String, organizationId: String, pin: String): PinCheck {
        // MISSING when no PIN is saved for the pair.
        val saved = pins.firstOrNull { it.phone == phone && it.organizationId == organizationId } ?: return PinCheck.MISSING
        // Uses the real clock, so lockout in view-model tests runs on wall time. The updated
        // counter is written back at the same index.
        val (next, verdict) = checkLocalPin(saved, pin, System.currentTimeMillis())
        pins[pins.indexOf(saved)] = next
        return verdict
    }

    /**
     * A blank PIN text counts as no PIN.
     */
    @Synchronized override fun requiresPin(phone: String, organizationId: String) =
        pins.any { it.phone == phone && it.organizationId == organizationId && it.pin.isNotBlank() }
}

internal const val TEST_PHONE = "+77011234567"

internal fun testUser() = UserDto(
    id = "u1", organizationId = "o1", kind = UserKind.OWNER, role = "OWNER", position = "Director",
    fullName = "Aidar Nurlanov", phone = TEST_PHONE, email = "boss@nur.kz", createdAt = 1L,
)

internal fun testOrganization(id: String = "o1", name: String = "Nur LLP") = OrganizationDto(
    id = id, module = BusinessModule.DISTRIBUTION, businessType = BusinessType.TOO, binOrIin = "123456789012",
    name = name, phone = TEST_PHONE, balanceTenge = 0L, status = OrganizationStatus.ACTIVE, createdAt = 1L,
)

/**
 * The default expiry is one day (86_400_000 ms) after now.
 */
internal fun testSession(expiresAt: Long = System.currentTimeMillis() + 86_400_000L) =
    SessionDto(token = "t1", user = testUser(), organization = testOrganization(), expiresAt = expiresAt)

/**
 * The device identity is fixed, so every test sends the same desktop identity.
 */
internal fun testLoginViewModel(backend: FakeBackend, store: MemoryCredentials = MemoryCredentials()) =
    LoginViewModel(backend.api, store, { ClientDeviceIdentity("desktop", "install-1", "Test machine") })

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.button(text: String) = onNode(hasText(text) and hasClickAction())

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.field(label: String) = onNode(hasText(label) and hasSetTextAction())

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String) =
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
