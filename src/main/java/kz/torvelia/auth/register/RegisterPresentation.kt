/*
 * Draws the organization registration form from RegisterUiState and sends every edit and the
 * submit through RegisterPresentationActions. One form serves both layouts: the desktop one centres
 * it at a fixed width, the mobile one fills the screen.
 */
package kz.torvelia.auth.register

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.BusinessType
import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.auth.i18n.authUiText
import kz.torvelia.auth.register.uistate.RegisterUiState
import kz.torvelia.auth.utils.PhoneInputField
import kz.torvelia.core.theme.optioColors
import kz.torvelia.core.utils.place_holder.OptioTextField

/**
 * Desktop entry: centres the form at the top over the app background, with a 560dp maximum width
 * and 24dp padding.
 */
@Composable
fun DesktopRegisterPresentation(state: RegisterUiState, actions: RegisterPresentationActions) {
    Box(Modifier.fillMaxSize().background(optioColors().appBackground), contentAlignment = Alignment.TopCenter) {
        RegisterForm(state, actions, Modifier.widthIn(max = 560.dp).padding(24.dp))
    }
}

/**
 * Mobile entry: the same form, filling the width with 16dp padding.
 */
@Composable
fun MobileRegisterPresentation(state: RegisterUiState, actions: RegisterPresentationActions) {
    Box(Modifier.fillMaxSize().background(optioColors().appBackground)) {
        RegisterForm(state, actions, Modifier.fillMaxWidth().padding(16.dp))
    }
}

/**
 * Builds the scrolling registration column. Only the password visibility flag is remembered here.
 * Every field value comes from state, and every edit and the submit go out through actions.
 * Nothing is validated in this composable.
 */
@Composable
private fun RegisterForm(state: RegisterUiState, actions: RegisterPresentationActions, modifier: Modifier) {
    var passwordVisible by remember { mutableStateOf(false) }
    Column(modifier = modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = actions.onBack) { Text(AuthStrings.t(AuthStringKey.Back)) }
        Text(AuthStrings.t(AuthStringKey.RegisterTitle), style = MaterialTheme.typography.headlineSmall)
        Text(AuthStrings.t(AuthStringKey.NewWorkspaceSubtitle))
        Text(AuthStrings.t(AuthStringKey.BusinessProfile), style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip is drawn per BusinessModule entry, in declaration order. A chip shows as
            // selected when it equals state.module, and a tap reports that module through
            // onModuleChanged.
            BusinessModule.entries.forEach { module ->
                FilterChip(
                    selected = state.module == module,
                    onClick = { actions.onModuleChanged(module) },
                    label = { Text(moduleName(module)) },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Same pattern for business type: one chip per BusinessType entry, selected when it
            // equals state.businessType.
            BusinessType.entries.forEach { type ->
                FilterChip(
                    selected = state.businessType == type,
                    onClick = { actions.onBusinessTypeChanged(type) },
                    label = { Text(businessTypeName(type)) },
                )
            }
        }
        Text(AuthStrings.t(AuthStringKey.OrganizationData), style = MaterialTheme.typography.titleSmall)
        // The counter only displays the current length against 12; for example, five digits typed
        // show "5/12". The number keyboard is only an input hint, and whatever is typed goes to
        // onBinChanged.
        OptioTextField(
            label = AuthStrings.t(AuthStringKey.BinOrIin),
            value = state.binOrIin,
            onValueChange = actions.onBinChanged,
            keyboardType = KeyboardType.Number,
            supportingText = "${state.binOrIin.length}/12",
        )
        OptioTextField(label = AuthStrings.t(AuthStringKey.OrganizationName), value = state.organizationName, onValueChange = actions.onOrganizationNameChanged)
        OptioTextField(label = AuthStrings.t(AuthStringKey.OwnerFullName), value = state.ownerFullName, onValueChange = actions.onOwnerFullNameChanged)
        PhoneInputField(label = AuthStrings.t(AuthStringKey.Phone), value = state.phone, onValueChange = actions.onPhoneChanged)
        // The password field is built inline, with its own Show/Hide trailing button driven by
        // passwordVisible rather than a shared field composable. The flag is remembered per form,
        // so it starts hidden again when the form re-enters composition.
        OutlinedTextField(
            value = state.password,
            onValueChange = actions.onPasswordChanged,
            label = { Text(AuthStrings.t(AuthStringKey.Password)) },
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                TextButton(onClick = { passwordVisible = !passwordVisible }) {
                    Text(AuthStrings.t(if (passwordVisible) AuthStringKey.Hide else AuthStringKey.Show))
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        OptioTextField(
            label = AuthStrings.t(AuthStringKey.DirectorEmail),
            value = state.email,
            onValueChange = actions.onEmailChanged,
            keyboardType = KeyboardType.Email,
        )
        // The button is disabled while loading, so onRegister cannot fire again until isLoading
        // clears. The spinner appears below the button.
        Button(onClick = actions.onRegister, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
            Text(AuthStrings.t(AuthStringKey.RegisterAction))
        }
        if (state.isLoading) CircularProgressIndicator()
        TextButton(onClick = actions.onOpenGitHub) { Text("GitHub") }
    }
}

/**
 * Maps each module to its string key. The when has no else branch, so a new BusinessModule entry
 * will not compile here until a branch is added.
 */
private fun moduleName(module: BusinessModule): String = AuthStrings.t(
    when (module) {
        BusinessModule.DISTRIBUTION -> AuthStringKey.Distribution
        BusinessModule.RETAIL_OUTLET -> AuthStringKey.RetailOutlet
        BusinessModule.MANUFACTURER -> AuthStringKey.Manufacturer
    }
)

/**
 * Labels are built inline with authUiText rather than string keys. The when covers both types with
 * no else branch, so a new BusinessType entry needs a branch here.
 */
private fun businessTypeName(type: BusinessType): String = when (type) {
    BusinessType.IP -> authUiText("ИП", "ЖК", "Sole proprietor", "Şahıs şirketi")
    BusinessType.TOO -> authUiText("ТОО", "ЖШС", "LLP", "Limited şirket")
}
