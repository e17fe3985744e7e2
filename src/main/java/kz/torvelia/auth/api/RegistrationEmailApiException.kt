package kz.torvelia.auth.api

/**
 * Carries the status code and any retry-after hint of a failed registration email request.
 */
class RegistrationEmailApiException(
    val statusCode: Int,
    val retryAfterSeconds: Long?,
    message: String,
) : IllegalStateException(message)
