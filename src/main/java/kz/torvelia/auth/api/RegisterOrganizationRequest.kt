package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Регистрация юрлица/ИП под выбранный тип бизнеса.
 * Пароль обязателен; e-mail и стартовый баланс необязательны.
 */
@Serializable
data class RegisterOrganizationRequest(
    val module: BusinessModule,
    val businessType: BusinessType,
    val binOrIin: String,
    val organizationName: String,
    val ownerFullName: String,
    val phone: String,
    val password: String,
    /** Опционально; по умолчанию пустая строка */
    val email: String = "",
    /** Стартовый баланс в тенге; 0 — по умолчанию */
    val initialBalanceTenge: Long = 0L
)
