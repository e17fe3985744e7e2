/*
 * Draws the login screen from LoginUiState and sends every action through LoginPresentationActions.
 * One form serves both layouts: the desktop one centres it at a fixed width, the mobile one fills
 * the screen. The form shows, in turn, a pending two-factor code, an organization or branch choice,
 * or the phone, password and PIN fields with the saved accounts.
 */
package kz.torvelia.auth.login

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.auth.i18n.authUiText
import kz.torvelia.auth.utils.PhoneInputField
import kz.torvelia.auth.utils.formatKazakhstanPhoneForText
import kz.torvelia.core.theme.optioColors

/**
 * Desktop entry: the full-screen box paints the app background and pins the form to the top
 * centre. LoginForm gets a modifier that caps its width at 460dp with 24dp padding, so on a wide
 * window the form stays a narrow column instead of stretching.
 */
@Composable
fun DesktopLoginPresentation(state: LoginUiState, actions: LoginPresentationActions, noticeMessage: String?) {
    Box(Modifier.fillMaxSize().background(optioColors().appBackground), contentAlignment = Alignment.TopCenter) {
        LoginForm(state, actions, noticeMessage, Modifier.widthIn(max = 460.dp).padding(24.dp))
    }
}

/**
 * Mobile entry: the same form and state as the desktop one, but the form fills the width with 16dp
 * padding. The box keeps its default top-start alignment.
 */
@Composable
fun MobileLoginPresentation(state: LoginUiState, actions: LoginPresentationActions, noticeMessage: String?) {
    Box(Modifier.fillMaxSize().background(optioColors().appBackground)) {
        LoginForm(state, actions, noticeMessage, Modifier.fillMaxWidth().padding(16.dp))
    }
}

/**
 * Builds the scrolling form column. The caller's modifier comes first and verticalScroll is
 * chained onto it, so the width cap or fill chosen by the entry point applies before scrolling.
 * The middle section is picked by a when in a fixed priority: a pending two-factor challenge beats
 * organization options, which beat the credentials fields. For example, a state holding both a
 * challenge and three options shows only the code field. The header, notice, spinner and footer
 * links appear in every case.
 */
@Composable
private fun LoginForm(state: LoginUiState, actions: LoginPresentationActions, noticeMessage: String?, modifier: Modifier) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header row: the empty Box has weight 1f, so it takes all the spare width. That keeps
        // Back on the left and pushes the console and language buttons to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = actions.onBack) { Text(AuthStrings.t(AuthStringKey.Back)) }
            Box(Modifier.weight(1f))
            // The console button is composed only when the actions flag allows it. The language
            // button always appears, with the current language code as its text.
            if (actions.showPlatformConsole) {
                TextButton(onClick = actions.onPlatformConsole) { Text(platformConsoleLabel()) }
            }
            TextButton(onClick = actions.onOpenLanguageDialog) { Text(actions.currentLanguageCode) }
        }
        Text(AuthStrings.t(AuthStringKey.Login), style = MaterialTheme.typography.headlineSmall)
        // A non-null notice is drawn in the error colour above whichever section follows; a null
        // notice draws nothing.
        noticeMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The challenge is copied into a local so the branch below can use it as non-null.
        val challenge = state.twoFactorChallenge
        when {
            challenge != null -> {
                // The two-factor code is typed into the field bound to state.pin through
                // onPinChanged. It is submitted with the same onLogin action as the credentials
                // button; only the button label differs.
                Text(twoFactorLabel(challenge.maskedDestination))
                OutlinedTextField(
                    value = state.pin,
                    onValueChange = actions.onPinChanged,
                    label = { Text(AuthStrings.t(AuthStringKey.AuthenticatorCode)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The button is disabled while isLoading is true, so onLogin cannot fire again
                // until the flag clears.
                Button(onClick = actions.onLogin, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
                    Text(AuthStrings.t(AuthStringKey.Verify))
                }
            }
            // This branch is reached only when no challenge is pending. Any non-empty option list
            // then replaces the credentials fields until the state empties the list.
            state.organizationOptions.isNotEmpty() -> {
                // branchSelectionRequired switches both the prompt and each button's text. When it
                // is set, an option reads as organization name, a middle dot, then branch name;
                // otherwise it shows only the organization name.
                Text(if (state.branchSelectionRequired) chooseBranchLabel() else chooseOrganizationLabel())
                // Each option gets its own button, and tapping one passes that option object back
                // through onSelectOrganization. All option buttons are disabled while loading.
                state.organizationOptions.forEach { option ->
                    OutlinedButton(
                        onClick = { actions.onSelectOrganization(option) },
                        enabled = !state.isLoading,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            if (state.branchSelectionRequired) "${option.organizationName} · ${option.branchName}"
                            else option.organizationName
                        )
                    }
                }
            }
            else -> CredentialsFields(state, actions)
        }
        // The spinner sits below the chosen section rather than replacing it, so the fields stay
        // visible during a request.
        if (state.isLoading) CircularProgressIndicator()
        // The footer links appear in every branch, including the two-factor and organization
        // steps.
        Row {
            TextButton(onClick = actions.onOpenPrivacyPolicy) { Text(privacyPolicyLabel()) }
            TextButton(onClick = actions.onOpenAccountDeletion) { Text(accountDeletionLabel()) }
            TextButton(onClick = actions.onOpenGitHub) { Text("GitHub") }
        }
    }
}

/**
 * Phone and password entry, with the saved-account list above it when that list has entries. Which
 * PIN field shows depends on two flags checked in order. A selected saved account with a PIN asks
 * for that PIN; otherwise a ticked remember-login box asks for a new PIN bound to pendingLocalPin;
 * with neither flag set, no PIN field appears.
 */
@Composable
private fun CredentialsFields(state: LoginUiState, actions: LoginPresentationActions) {
    // The account list and the forget button appear only when at least one saved account exists.
    if (state.savedAccounts.isNotEmpty()) {
        Text(savedAccountsLabel(), style = MaterialTheme.typography.titleSmall)
        state.savedAccounts.forEach { account ->
            OutlinedButton(onClick = { actions.onSelectSavedAccount(account) }, modifier = Modifier.fillMaxWidth()) {
                // Each account is labelled with its organization name and its phone formatted for
                // display.
                Text("${account.organizationName} · ${formatKazakhstanPhoneForText(account.phone)}")
            }
        }
        // This one button clears every saved credential, not a single account.
        TextButton(onClick = actions.onClearSavedCredentials) { Text(forgetSavedAccountsLabel()) }
    }
    PhoneInputField(label = AuthStrings.t(AuthStringKey.Phone), value = state.phone, onValueChange = actions.onPhoneChanged)
    PasswordField(AuthStrings.t(AuthStringKey.Password), state.password, actions.onPasswordChanged)
    // selectedSavedAccountHasPin is checked first, so when it is true the new-PIN field stays
    // hidden even if remember-login is ticked.
    if (state.selectedSavedAccountHasPin) {
        PinField(pinLabel(), state.pin, actions.onPinChanged)
    } else if (state.rememberLogin) {
        PinField(newPinLabel(), state.pendingLocalPin, actions.onPinChanged)
    }
    // Ticking the box only reports the change through onRememberLoginChanged. The new-PIN field
    // appears once the state comes back with rememberLogin set.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = state.rememberLogin, onCheckedChange = actions.onRememberLoginChanged)
        Text(AuthStrings.t(AuthStringKey.RememberAccount))
    }
    Button(onClick = actions.onLogin, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
        Text(AuthStrings.t(AuthStringKey.Login))
    }
    // This only opens recovery through an action. The dialog itself is PasswordRecoveryDialog,
    // which draws nothing until recoveryOpen is true.
    TextButton(onClick = actions.onOpenPasswordRecovery) { Text(forgotPasswordLabel()) }
}

/**
 * Shown while recovery is open: first the phone, then the code from the message with the new
 * password, and at the end the backend's message with a way back to sign-in.
 */
@Composable
fun PasswordRecoveryDialog(state: LoginUiState, actions: LoginPresentationActions) {
    // Returning before composing anything while recovery is closed lets callers place the dialog
    // unconditionally.
    if (!state.recoveryOpen) return
    AlertDialog(
        onDismissRequest = actions.onClosePasswordRecovery,
        title = { Text(passwordRecoveryLabel()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The backend message, when present, sits above every step. On the completed step
                // it is the only content.
                state.recoveryMessage?.let { Text(it) }
                // The step is chosen by two flags in order. Before a request, only the phone input
                // shows. After a request but before completion, the phone appears as text,
                // followed by the code, two password fields and an authenticator code. Once
                // completed, no fields show.
                if (!state.recoveryRequested) {
                    PhoneInputField(
                        label = AuthStrings.t(AuthStringKey.Phone),
                        value = state.recoveryPhone,
                        onValueChange = actions.onRecoveryPhoneChanged,
                    )
                } else if (!state.recoveryCompleted) {
                    // The phone is read-only at this step; changing it goes through
                    // onEditRecoveryPhone rather than editing in place.
                    Text(formatKazakhstanPhoneForText(state.recoveryPhone))
                    TextButton(onClick = actions.onEditRecoveryPhone) { Text(changePhoneLabel()) }
                    OutlinedTextField(
                        value = state.recoveryToken,
                        onValueChange = actions.onRecoveryTokenChanged,
                        label = { Text(recoveryCodeLabel()) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The new password and its repeat are reported separately; this composable
                    // does not compare them.
                    PasswordField(newPasswordLabel(), state.recoveryNewPassword, actions.onRecoveryNewPasswordChanged)
                    PasswordField(confirmPasswordLabel(), state.recoveryConfirmPassword, actions.onRecoveryConfirmPasswordChanged)
                    // This authenticator code is a separate field from the recovery code sent in
                    // the message.
                    OutlinedTextField(
                        value = state.recoveryTwoFactorCode,
                        onValueChange = actions.onRecoveryTwoFactorCodeChanged,
                        label = { Text(AuthStrings.t(AuthStringKey.AuthenticatorCode)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            when {
                // The confirm button follows the same flag order as the body: send the code, then
                // save the password, then return to sign-in. The first two buttons are disabled
                // while loading; the last one is not.
                !state.recoveryRequested -> Button(onClick = actions.onRequestPasswordRecovery, enabled = !state.isLoading) {
                    Text(sendCodeLabel())
                }
                !state.recoveryCompleted -> Button(onClick = actions.onCompletePasswordRecovery, enabled = !state.isLoading) {
                    Text(savePasswordLabel())
                }
                else -> Button(onClick = actions.onClosePasswordRecovery) { Text(AuthStrings.t(AuthStringKey.BackToLogin)) }
            }
        },
        dismissButton = {
            TextButton(onClick = actions.onClosePasswordRecovery) { Text(AuthStrings.t(AuthStringKey.Back)) }
        },
    )
}

/**
 * The forced change of a temporary password. It cannot be dismissed: dismissing only clears the
 * error, and saving sets the new password and signs in with it.
 */
@Composable
fun TemporaryPasswordDialog(
    state: LoginUiState,
    onNewPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onDismissError: () -> Unit,
    onChangeTemporaryPassword: () -> Unit,
) {
    // Returning early unless passwordChangeRequired is true means the dialog disappears as soon as
    // the state clears that flag.
    if (!state.passwordChangeRequired) return
    // No dismissButton slot is set, so Save is the only button.
    AlertDialog(
        onDismissRequest = onDismissError,
        title = { Text(temporaryPasswordTitle()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both values are passed up separately; any check that they match happens outside
                // this composable.
                PasswordField(newPasswordLabel(), state.temporaryNewPassword, onNewPasswordChange)
                PasswordField(confirmPasswordLabel(), state.temporaryConfirmPassword, onConfirmPasswordChange)
            }
        },
        confirmButton = {
            Button(onClick = onChangeTemporaryPassword, enabled = !state.isLoading) { Text(savePasswordLabel()) }
        },
    )
}

/**
 * A masked text field with a Show/Hide toggle. The visibility flag is remembered inside this call,
 * so each password field toggles on its own. The flag starts hidden again when the field re-enters
 * composition. The text itself is held by the caller.
 */
@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            TextButton(onClick = { visible = !visible }) {
                Text(AuthStrings.t(if (visible) AuthStringKey.Hide else AuthStringKey.Show))
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun PinField(label: String, value: String, onValueChange: (String) -> Unit) {
    // Always masked, with no toggle, and opens a number-password keyboard. Every typed value goes
    // straight to onValueChange, and the caller decides what is kept.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Each label passes four translations to authUiText: Russian, Kazakh, English and Turkish, in that
 * order. The text is rebuilt on every call.
 */
private fun platformConsoleLabel() = authUiText("Консоль платформы", "Платформа консолі", "Platform console", "Platform konsolu")
/**
 * The destination is embedded in every translation and the result is trimmed. A blank destination
 * therefore leaves no trailing space; in English the text then ends at "code".
 */
private fun twoFactorLabel(destination: String) = authUiText(
    "Введите код подтверждения $destination", "Растау кодын енгізіңіз $destination",
    "Enter the confirmation code $destination", "Doğrulama kodunu girin $destination",
).trim()
private fun chooseOrganizationLabel() = authUiText("Выберите организацию", "Ұйымды таңдаңыз", "Choose the organization", "Kuruluşu seçin")
private fun chooseBranchLabel() = authUiText("Выберите филиал", "Филиалды таңдаңыз", "Choose the branch", "Şubeyi seçin")
private fun savedAccountsLabel() = authUiText("Сохранённые аккаунты", "Сақталған аккаунттар", "Saved accounts", "Kayıtlı hesaplar")
private fun forgetSavedAccountsLabel() = authUiText("Забыть сохранённые аккаунты", "Сақталған аккаунттарды ұмыту", "Forget saved accounts", "Kayıtlı hesapları unut")
private fun pinLabel() = authUiText("PIN-код", "PIN коды", "PIN", "PIN")
/**
 * The 4–6 digit range appears only in the label text.
 */
private fun newPinLabel() = authUiText("Новый PIN-код (4–6 цифр, необязательно)", "Жаңа PIN коды (4–6 цифр, міндетті емес)", "New PIN (4–6 digits, optional)", "Yeni PIN (4–6 rakam, isteğe bağlı)")
private fun forgotPasswordLabel() = authUiText("Забыли пароль?", "Құпиясөзді ұмыттыңыз ба?", "Forgot password?", "Şifrenizi mi unuttunuz?")
private fun passwordRecoveryLabel() = authUiText("Восстановление пароля", "Құпиясөзді қалпына келтіру", "Password recovery", "Şifre kurtarma")
private fun changePhoneLabel() = authUiText("Изменить телефон", "Телефонды өзгерту", "Change phone", "Telefonu değiştir")
private fun recoveryCodeLabel() = authUiText("Код восстановления", "Қалпына келтіру коды", "Recovery code", "Kurtarma kodu")
private fun newPasswordLabel() = authUiText("Новый пароль", "Жаңа құпиясөз", "New password", "Yeni şifre")
private fun confirmPasswordLabel() = authUiText("Повторите пароль", "Құпиясөзді қайталаңыз", "Repeat the password", "Şifreyi tekrarlayın")
private fun sendCodeLabel() = authUiText("Отправить код", "Кодты жіберу", "Send code", "Kodu gönder")
private fun savePasswordLabel() = authUiText("Сохранить пароль", "Құпиясөзді сақтау", "Save password", "Şifreyi kaydet")
private fun temporaryPasswordTitle() = authUiText("Задайте новый пароль", "Жаңа құпиясөз орнатыңыз", "Set a new password", "Yeni bir şifre belirleyin")
private fun privacyPolicyLabel() = authUiText("Политика конфиденциальности", "Құпиялылық саясаты", "Privacy policy", "Gizlilik politikası")
private fun accountDeletionLabel() = authUiText("Удаление аккаунта", "Аккаунтты жою", "Account deletion", "Hesap silme")
