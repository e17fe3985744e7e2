/*
 * Serializable branch body where only name lacks a default, id defaults to null, timeZoneId to
 * Asia/Almaty and isActive to true.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class UpsertBranchRequest(
    val id: String? = null,
    val name: String,
    val address: String = "",
    val phone: String = "",
    val timeZoneId: String = "Asia/Almaty",
    val isActive: Boolean = true,
)
