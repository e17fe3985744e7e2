/*
 * Backend error payloads: parsing the JSON error body ({"error": ..., "code": ...}) and turning it
 * into a message in the chosen language. Known codes and statuses get a text of their own; any other
 * error keeps the backend's message.
 */
package kz.torvelia.core.i18n

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fields read from an error reply. message and code are null when the body lacks them, while
 * status is the HTTP status passed in.
 */
data class BackendErrorDetails(
    val message: String?,
    val code: String?,
    val status: Int,
)

/**
 * The exception message is localized once, when the exception is built, in the language current at
 * that moment. details keeps the raw fields so the text can be rebuilt later.
 */
class BackendApiException(val details: BackendErrorDetails) : Exception(localizeBackendError(details))

fun parseBackendError(body: String, status: Int): BackendErrorDetails {
    /**
     * A body that is not JSON, or is JSON but not an object, gives null here instead of throwing.
     */
    val payload = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
    /**
     * A non-JSON body becomes the message as trimmed text, and a blank body gives a null message.
     * For example "Bad gateway" with 502 gives message "Bad gateway" and no code.
     */
    if (payload == null) return BackendErrorDetails(body.trim().takeIf { it.isNotEmpty() }, null, status)
    /**
     * A field holding an array or object throws inside runCatching and yields null, as does a JSON
     * null.
     */
    fun field(name: String) = runCatching { payload[name]?.jsonPrimitive?.contentOrNull }.getOrNull()
    /**
     * When both keys are present, error wins over message.
     */
    return BackendErrorDetails(field("error") ?: field("message"), field("code"), status)
}

fun localizeBackendError(
    details: BackendErrorDetails,
    language: OptioLanguage = OptioStrings.currentLanguage,
): String {
    // A known code is looked up first. Failing that, any status of 500 or above uses HTTP_500, and
    // any other status uses its HTTP_<status> text only when the backend sent no message. For
    // example, no code, status 403 and message "Forbidden" find no table text, so "Forbidden" is
    // shown.
    val known = details.code?.let { backendErrorTexts[it] }
        ?: if (details.status >= 500) backendErrorTexts["HTTP_500"]
        else backendErrorTexts["HTTP_${details.status}"].takeIf { details.message.isNullOrBlank() }
    // With neither a table text nor a message, HTTP_ANY is used with %d replaced, so status 418
    // gives "Request failed (code 418)." in English.
    return known?.getValue(language)
        ?: details.message?.takeIf { it.isNotBlank() }
        ?: backendErrorTexts.getValue("HTTP_ANY").getValue(language).replace("%d", details.status.toString())
}

/**
 * Shows a message that came from [localizeBackendError] in [language]: a text of the table, in any
 * language, is given in the chosen one; any other message stays as it is.
 */
fun localizeBackendError(raw: String, language: OptioLanguage): String {
    // The search runs over every language of every entry, so a message first shown in Russian can
    // be shown again in English after the language changes.
    val texts = backendErrorTexts.values.firstOrNull { raw in it.values } ?: return raw
    return texts.getValue(language)
}

/**
 * Each entry must hold all four languages, because getValue throws on a missing one; building
 * entries through texts keeps that true.
 */
private val backendErrorTexts: Map<String, Map<OptioLanguage, String>> = mapOf(
    "INVALID_CREDENTIALS" to texts(
        "Неверный телефон или пароль.",
        "Телефон немесе құпиясөз қате.",
        "Wrong phone or password.",
        "Telefon veya şifre hatalı.",
    ),
    "ORGANIZATION_BLOCKED" to texts(
        "Организация заблокирована.",
        "Ұйым бұғатталған.",
        "The organization is blocked.",
        "Kuruluş engellendi.",
    ),
    "TWO_FACTOR_CHALLENGE_EXPIRED" to texts(
        "Срок подтверждения истёк. Войдите снова.",
        "Растау мерзімі өтті. Қайта кіріңіз.",
        "The confirmation has expired. Sign in again.",
        "Doğrulama süresi doldu. Yeniden giriş yapın.",
    ),
    "INVALID_TWO_FACTOR_CODE" to texts(
        "Неверный код подтверждения.",
        "Растау коды қате.",
        "Wrong confirmation code.",
        "Doğrulama kodu hatalı.",
    ),
    "HTTP_401" to texts(
        "Требуется вход в систему.",
        "Жүйеге кіру қажет.",
        "Please sign in.",
        "Giriş yapmanız gerekiyor.",
    ),
    "HTTP_403" to texts(
        "Недостаточно прав.",
        "Құқық жеткіліксіз.",
        "Access denied.",
        "Yetkiniz yok.",
    ),
    "HTTP_429" to texts(
        "Слишком много попыток. Повторите позже.",
        "Әрекет тым көп. Кейінірек қайталаңыз.",
        "Too many attempts. Try again later.",
        "Çok fazla deneme. Daha sonra tekrar deneyin.",
    ),
    "HTTP_500" to texts(
        "Ошибка сервера. Повторите позже.",
        "Сервер қатесі. Кейінірек қайталаңыз.",
        "Server error. Try again later.",
        "Sunucu hatası. Daha sonra tekrar deneyin.",
    ),
    "HTTP_ANY" to texts(
        "Ошибка запроса (код %d).",
        "Сұрау қатесі (код %d).",
        "Request failed (code %d).",
        "İstek başarısız (kod %d).",
    ),
)

private fun texts(ru: String, kk: String, en: String, tr: String) =
    mapOf(OptioLanguage.Ru to ru, OptioLanguage.Kk to kk, OptioLanguage.En to en, OptioLanguage.Tr to tr)
