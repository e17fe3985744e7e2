/*
 * Serializable reply to a recovery request; both fields default, so it can be built or decoded
 * without arguments.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class RequestPasswordRecoveryResultDto(
    val accepted: Boolean = true,
    val message: String = "Если аккаунт найден, инструкция по восстановлению будет отправлена на настроенный канал"
)
