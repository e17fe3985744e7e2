/*
 * Holds the data for registering an employee and creating their new user account in one request.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of the input, but fields without defaults must be present
 * or decoding fails.
 */
@Serializable
data class RegisterEmployeeRequest(
    val organizationId: String,
    val role: String,
    val position: String = "",
    val permissions: List<String> = emptyList(),
    val isActive: Boolean = true,
    val branchId: String = "",
    val departmentId: String = "",
    // fields for new user
    val fullName: String,
    val phone: String,
    val password: String,
    val email: String = ""
)
