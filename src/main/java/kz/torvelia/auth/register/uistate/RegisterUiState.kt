/*
 * Holds the immutable registration screen state: chosen module and business type, typed form
 * fields, looked-up company info, and loading, dialog and error flags.
 */
package kz.torvelia.auth.register.uistate

import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.BusinessType
import kz.torvelia.core.utils.model.data.CompanyInfo

/**
 * Defaults give an empty form with DISTRIBUTION and TOO preselected.
 */
data class RegisterUiState(
    val isLoading: Boolean = false,
    val module: BusinessModule = BusinessModule.DISTRIBUTION,
    val businessType: BusinessType = BusinessType.TOO,
    val binOrIin: String = "",
    val organizationName: String = "",
    val ownerFullName: String = "",
    val phone: String = "",
    val password: String = "",
    val email: String = "",
    val companyInfo: CompanyInfo? = null,
    val showDialog: Boolean = false,
    val errorMessage: String? = null,
)
