/*
 * Holds the organization registration form in one StateFlow, cleaning the BIN and phone as they
 * are typed and clearing any error on every edit. register() checks the form with
 * registrationValidationError, claims the loading flag so only one submission runs, sends the
 * request through the API, and then shows either a success dialog or an error message.
 * emailRegistrationRequest() runs the same validation and builds the same request without sending
 * it. While the success dialog is open, no new submission is accepted until dismissDialog() is
 * called.
 */
package kz.torvelia.auth.register.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.BusinessType
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.RegisterOrganizationRequest
import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.auth.register.uistate.RegisterUiState
import kz.torvelia.auth.utils.normalizeKazakhstanPhoneInput
import kz.torvelia.auth.utils.toKazakhstanApiPhone
import kz.torvelia.core.BaseViewModel

class RegisterViewModel(
    private val api: OptioAuthApi = OptioAuthApi()
) : BaseViewModel() {
    private val _state = MutableStateFlow(RegisterUiState())
    val state: StateFlow<RegisterUiState> = _state.asStateFlow()

    /**
     * Every setter resets error to null, so a validation or server message disappears as soon as
     * the user edits any field.
     */
    fun onModuleChanged(value: BusinessModule) {
        _state.update { it.copy(module = value, errorMessage = null) }
    }

    fun onBusinessTypeChanged(value: BusinessType) {
        _state.update { it.copy(businessType = value, errorMessage = null) }
    }

    fun onBinChanged(value: String) {
        // Keeps only digits, capped at 12, so "12-345 678" becomes "12345678"; the validator's
        // length check can then fail only on too few digits.
        val clean = value.filter(Char::isDigit).take(12)
        _state.update { it.copy(binOrIin = clean, errorMessage = null) }
    }

    fun onOrganizationNameChanged(value: String) {
        _state.update { it.copy(organizationName = value, errorMessage = null) }
    }

    fun onOwnerFullNameChanged(value: String) {
        _state.update { it.copy(ownerFullName = value, errorMessage = null) }
    }

    fun onPhoneChanged(value: String) {
        _state.update { it.copy(phone = normalizeKazakhstanPhoneInput(value), errorMessage = null) }
    }

    fun onPasswordChanged(value: String) {
        _state.update { it.copy(password = value, errorMessage = null) }
    }

    fun onEmailChanged(value: String) {
        _state.update { it.copy(email = value, errorMessage = null) }
    }

    /**
     * Returns null and shows the error when the form is invalid; it never touches isLoading or
     * calls the API.
     */
    fun emailRegistrationRequest(): RegisterOrganizationRequest? {
        val current = _state.value
        registrationValidationError(current)?.let { message ->
            _state.update { it.copy(errorMessage = message) }
            return null
        }
        return RegisterOrganizationRequest(
            module = current.module,
            businessType = current.businessType,
            binOrIin = current.binOrIin,
            organizationName = current.organizationName.trim(),
            ownerFullName = current.ownerFullName.trim(),
            phone = toKazakhstanApiPhone(current.phone),
            password = current.password,
            email = current.email.trim(),
            initialBalanceTenge = 0L,
        )
    }

    fun register() {
        val current = _state.value
        // Ignores taps while a request is running or while the success dialog is still showing.
        if (current.isLoading || current.showDialog) return
        registrationValidationError(current)?.let { message ->
            _state.update { it.copy(errorMessage = message) }
            return
        }
        // Only one submission may switch the state into loading
        if (!_state.compareAndSet(current, current.copy(isLoading = true, showDialog = false, errorMessage = null))) return
        launchSafe {
            try {
                val request = RegisterOrganizationRequest(
                    module = current.module,
                    businessType = current.businessType,
                    binOrIin = current.binOrIin,
                    organizationName = current.organizationName.trim(),
                    ownerFullName = current.ownerFullName.trim(),
                    phone = toKazakhstanApiPhone(current.phone),
                    password = current.password,
                    email = current.email.trim(),
                    initialBalanceTenge = 0L,
                )
                // A failed Result leaves the form data as it was and only adds an error, so the
                // user can correct it and resubmit.
                api.registerOrganization(request).fold(
                    onSuccess = {
                        _state.update { it.copy(isLoading = false, showDialog = true) }
                    },
                    onFailure = { error ->
                        _state.update {
                            // Uses the localized RegisterFailed text when the exception carries no
                            // message.
                            it.copy(
                                isLoading = false,
                                errorMessage = error.message ?: AuthStrings.t(AuthStringKey.RegisterFailed)
                            )
                        }
                    }
                )
            } finally {
                // Clears loading even if the call throws or the coroutine is cancelled, so the
                // guard in register() cannot block further submissions.
                _state.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * Once the dialog is closed, register() accepts a submission again.
     */
    fun dismissDialog() {
        _state.update { it.copy(showDialog = false) }
    }
}
