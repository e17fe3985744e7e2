/*
 * Carries one user's support state within an organization as a serializable snapshot, including
 * sessions, block status, recovery and mobile device binding.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, properties that have defaults may be absent when decoding, while the
 * ones without defaults, such as organizationId, user and generatedAt, must be present.
 */
@Serializable
data class AdminUserSupportStateDto(
    val organizationId: String,
    val user: UserDto,
    val activeSessionCount: Int,
    val temporarilyBlocked: Boolean,
    val blockedUntil: Long? = null,
    val blockReason: String = "",
    val recoveryDeliveryAvailable: Boolean,
    val recoveryChannel: String = "",
    val activeReadOnlySessionCount: Int = 0,
    val mobileDeviceBound: Boolean = false,
    val mobileDeviceLabel: String = "",
    val mobileDeviceBoundAt: Long? = null,
    val mobileDeviceLastSeenAt: Long? = null,
    val mobileDeviceRevokedAt: Long? = null,
    val generatedAt: Long,
    val sessions: List<AdminUserSessionDto> = emptyList(),
)
