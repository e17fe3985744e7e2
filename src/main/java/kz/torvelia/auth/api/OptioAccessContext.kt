package kz.torvelia.auth.api

/**
 * Snapshot доступа. Активная организация обязательна.
 */
data class OptioAccessContext(
    val token: String,
    val module: BusinessModule,
    val organizationId: String,
    val organizationName: String,
    val businessType: BusinessType,
    val organizationStatus: OrganizationStatus,
    val balanceTenge: Long,
    val userId: String,
    val userFullName: String,
    val userRole: String,
    val userPosition: String,
    val permissions: List<String>,
    val userKind: UserKind,
    val expiresAt: Long,
    val accessVersion: Long = 0L,
    val readOnlySupport: Boolean = false,
    val supportReason: String = "",
    val balanceVisible: Boolean = true,
)
