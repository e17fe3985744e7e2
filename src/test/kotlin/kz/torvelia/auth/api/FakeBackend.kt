/*
 * Test side of OptioAuthApi: a mock engine that records each request and answers with what the test
 * set, plus full sample bodies built from a DTO's serializer (every field filled), so a call's decoded
 * result can be checked against the body that was sent.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import org.junit.jupiter.api.AfterEach
import kotlin.test.assertEquals

internal val fullJson = Json { encodeDefaults = true }

/** A value for every field: strings carry their field name, enums their last constant. */
internal fun sample(d: SerialDescriptor, name: String = "x"): JsonElement = when (d.kind) {
    PrimitiveKind.STRING -> JsonPrimitive(name)
    PrimitiveKind.BOOLEAN -> JsonPrimitive(true)
    PrimitiveKind.DOUBLE, PrimitiveKind.FLOAT -> JsonPrimitive(1.5)
    is PrimitiveKind -> JsonPrimitive(7)
    SerialKind.ENUM -> JsonPrimitive(d.getElementName(d.elementsCount - 1))
    StructureKind.LIST -> JsonArray(listOf(sample(d.getElementDescriptor(0), name)))
    StructureKind.MAP -> JsonObject(mapOf("k" to sample(d.getElementDescriptor(1), name)))
    else -> JsonObject((0 until d.elementsCount).associate { d.getElementName(it) to sample(d.getElementDescriptor(it), d.getElementName(it)) })
}

internal inline fun <reified T> listSerializer() = ListSerializer(serializer<T>())

internal fun <T> sampleOf(serializer: KSerializer<T>): T = fullJson.decodeFromJsonElement(serializer, sample(serializer.descriptor))

/** Signs in as the program does after a login: the session's token is "token". */
internal fun signIn() = OptioSessionStore.set(sampleOf(SessionDto.serializer()))

internal class FakeBackend(adminToken: String? = null, expectSuccess: Boolean = false, timeoutMillis: Long = 3_000) {
    val seen = mutableListOf<HttpRequestData>()
    private val bodies = mutableListOf<String>()
    var status = HttpStatusCode.OK
    var reply = "{}"
    var replyHeaders: Headers = headersOf(HttpHeaders.ContentType, "application/json")
    var failure: Throwable? = null
    var stallMillis = 0L

    val api = OptioAuthApi(
        baseUrl = "http://backend.test",
        adminToken = adminToken,
        client = HttpClient(MockEngine { request ->
            seen += request
            bodies += request.body.toByteArray().decodeToString()
            failure?.let { throw it }
            delay(stallMillis)
            respond(reply, status, replyHeaders)
        }) {
            this.expectSuccess = expectSuccess
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        },
        appUpdatePolicyRequestTimeoutMillis = timeoutMillis,
        savedSessionRequestTimeoutMillis = timeoutMillis,
    )

    /** Answers with a full sample of [serializer], checks the call decodes it, returns [last]. */
    suspend fun <T> call(serializer: KSerializer<T>, block: suspend OptioAuthApi.() -> Result<T>): String {
        val body = sample(serializer.descriptor)
        reply = body.toString()
        assertEquals(body, fullJson.encodeToJsonElement(serializer, api.block().getOrThrow()))
        return last()
    }

    /** The last request as "METHOD /path?query body". */
    fun last(): String = seen.last().let { "${it.method.value} ${it.url.encodedPathAndQuery} ${bodies.last()}".trim() }

    /** The credentials each request carried: "bearer|admin token|platform header". */
    fun credentials(): Set<String> = seen.map {
        "${it.headers[HttpHeaders.Authorization]}|${it.headers["X-Api-Token"]}|${it.headers["X-Optio-Platform"]}"
    }.toSet()
}

/** runBlocking for a test body: JUnit runs only tests that return nothing. */
internal fun blocking(block: suspend CoroutineScope.() -> Unit) = runBlocking(block = block)

internal abstract class SessionTest {
    @AfterEach
    fun signOut() = OptioSessionStore.clear()
}
