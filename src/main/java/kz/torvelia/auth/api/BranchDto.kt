/*
 * A branch as decoded from JSON. Missing fields take defaults, such as time zone Asia/Almaty and
 * isActive true.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class BranchDto(
    val id: String,
    val organizationId: String,
    val name: String,
    val address: String = "",
    val phone: String = "",
    val timeZoneId: String = "Asia/Almaty",
    val isActive: Boolean = true,
    val createdAt: Long,
)
