/*
 * Draws the email-registration verification screen from an EmailRegistrationState and sends every
 * user action to the EmailRegistrationViewModel. The current stage picks the form: a restore
 * prompt, an email step asking for a password and an 8-digit code, an authenticator step showing a
 * secret and recovery codes with a 6-digit code field, a session choice, or a completion message.
 * Typed values live in local Compose state, keyed on the stage and the challenge id so they reset
 * when those change. The busy flag, error and server retry values come only from state. A local
 * clock, advanced by a LaunchedEffect, drives the resend countdown and the resend button.
 */
package kz.torvelia.auth.register

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import kz.torvelia.auth.api.SessionDto
import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.auth.register.viewmodel.EmailRegistrationStage
import kz.torvelia.auth.register.viewmodel.EmailRegistrationState
import kz.torvelia.auth.register.viewmodel.EmailRegistrationViewModel
import kz.torvelia.auth.register.viewmodel.registrationResendRemainingSeconds
import kz.torvelia.core.getPlatformTimeMillis
import kz.torvelia.core.theme.optioColors

/**
 * Nothing here calls onVerified directly; it is handed to the model calls, so when it fires is up
 * to the model.
 */
@Composable
internal fun EmailRegistrationVerification(
    state: EmailRegistrationState,
    model: EmailRegistrationViewModel,
    onBack: () -> Unit,
    onVerified: (SessionDto) -> Unit,
) {
    val colors = optioColors()
    // Keyed on stage, so any stage change clears the typed password, for example moving from EMAIL
    // to TOTP.
    val password = remember(state.stage) { mutableStateOf("") }
    // EMAIL and TOTP share this one field. It resets on a stage change or a new challengeId, and
    // each stage's input filter caps it at its own length.
    val code = remember(state.stage, state.challenge?.challengeId) { mutableStateOf("") }
    // Resets with each new challenge, so a fresh set of recovery codes must be acknowledged again.
    val acceptedRecoveryCodes = remember(state.challenge?.challengeId) { mutableStateOf(false) }
    // Has no key, so the choice survives stage changes while this composable stays in composition.
    // The EMAIL and TOTP checkboxes share it.
    val rememberAccount = remember { mutableStateOf(false) }
    // Takes a fresh reading whenever the resend deadline changes, so a new countdown never starts
    // from a stale clock value.
    val currentTimeMillis = remember(state.resendAvailableAtMillis) { mutableStateOf(getPlatformTimeMillis()) }
    // Recomputed on every recomposition from the deadline and the local clock. Only a result of
    // exactly zero enables the resend button.
    val resendRemainingSeconds = registrationResendRemainingSeconds(state.resendAvailableAtMillis, currentTimeMillis.value)
    // Ticks the clock at most once per second until the resend becomes available.
    LaunchedEffect(state.resendAvailableAtMillis, currentTimeMillis.value) {
        // With no deadline there is nothing to count down, so the effect ends without scheduling
        // anything.
        val availableAtMillis = state.resendAvailableAtMillis ?: return@LaunchedEffect
        // A deadline already in the past clamps to zero, which stops the ticking.
        val waitMillis = (availableAtMillis - currentTimeMillis.value).coerceAtLeast(0L)
        if (waitMillis == 0L) return@LaunchedEffect
        // Sleeping at most one second keeps the shown seconds current. For example, with 2500 ms
        // left it sleeps 1000, then 1000, then 500, after which the gap is zero and the effect
        // stops.
        delay(minOf(waitMillis, 1_000L))
        // This write changes one of the effect's keys, which cancels and relaunches the effect.
        // That relaunch is what makes it repeat, and the write also triggers recomposition.
        currentTimeMillis.value = getPlatformTimeMillis()
    }
    // Safe-drawing and IME padding keep the content clear of system bars and the on-screen
    // keyboard.
    Box(
        modifier = Modifier.fillMaxSize().background(colors.appBackground).safeDrawingPadding().imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Capped at 620dp wide and made scrollable, so fields further down stay reachable while
        // the keyboard is open.
        Column(
            modifier = Modifier.widthIn(max = 620.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TextButton(onClick = onBack) { Text(AuthStrings.t(AuthStringKey.Back)) }
            Text(AuthStrings.t(AuthStringKey.RegistrationVerification), style = MaterialTheme.typography.headlineSmall)
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            (state.retryAfterSeconds ?: resendRemainingSeconds.takeIf { it > 0L })?.let {
                Text(AuthStrings.format(AuthStringKey.ServerRetryDelay, "seconds" to it))
            }
            // DETAILS renders nothing in this branch; only the header, messages and spinner appear
            // for it.
            when (state.stage) {
                EmailRegistrationStage.RESTORING -> {
                    Text(AuthStrings.t(AuthStringKey.RestoringDraft))
                    // While busy, the restore button is hidden and only the progress indicator
                    // shows.
                    if (!state.busy) {
                        Button(onClick = model::restore) { Text(AuthStrings.t(AuthStringKey.Retry)) }
                    }
                }
                EmailRegistrationStage.EMAIL -> {
                    Text(state.draft?.organizationName.orEmpty(), style = MaterialTheme.typography.titleMedium)
                    // removeSuffix strips a trailing " *" from the label text, if present, before
                    // the draft email is appended.
                    Text("${AuthStrings.t(AuthStringKey.DirectorEmail).removeSuffix(" *")}: ${state.draft?.email.orEmpty()}")
                    Text(AuthStrings.t(AuthStringKey.EmailInstruction))
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = { Text(AuthStrings.t(AuthStringKey.RegistrationPassword)) },
                        enabled = !state.busy,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it.filter(Char::isDigit).take(8) },
                        label = { Text(AuthStrings.t(AuthStringKey.EmailCode)) },
                        enabled = !state.busy,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = rememberAccount.value,
                            onCheckedChange = { rememberAccount.value = it },
                            enabled = !state.busy,
                        )
                        Text(AuthStrings.t(AuthStringKey.RememberAccount))
                    }
                    // Enabled only when not busy, with exactly 8 digits and a non-blank password.
                    Button(
                        onClick = { model.confirm(code.value, password.value, rememberAccount.value, onVerified) },
                        enabled = !state.busy && code.value.length == 8 && password.value.isNotBlank(),
                    ) { Text(AuthStrings.t(AuthStringKey.ConfirmEmail)) }
                    // Resend needs the password and a local countdown of exactly zero. The
                    // server's retryAfterSeconds is only displayed and does not gate this button.
                    OutlinedButton(
                        onClick = { model.retryDelivery(password.value) },
                        enabled = !state.busy && password.value.isNotBlank() && resendRemainingSeconds == 0L,
                    ) { Text(AuthStrings.t(AuthStringKey.ResendEmail)) }
                    Text(AuthStrings.t(AuthStringKey.AfterEmailConfirmation))
                }
                EmailRegistrationStage.TOTP -> {
                    Text(AuthStrings.t(AuthStringKey.AddAuthenticatorKey))
                    // The SelectionContainer lets the user copy the secret. If there is no
                    // challenge, the text is empty.
                    SelectionContainer { Text(state.challenge?.setupSecret.orEmpty()) }
                    Text(AuthStrings.t(AuthStringKey.RecoveryCodes), style = MaterialTheme.typography.titleMedium)
                    // Shows one recovery code per line, or empty text when the list is null.
                    SelectionContainer { Text((state.challenge?.recoveryCodes ?: emptyList()).joinToString("\n")) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = acceptedRecoveryCodes.value,
                            onCheckedChange = { acceptedRecoveryCodes.value = it },
                            enabled = !state.busy,
                        )
                        Text(AuthStrings.t(AuthStringKey.RecoveryCodesSaved))
                    }
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                        label = { Text(AuthStrings.t(AuthStringKey.AuthenticatorCode)) },
                        enabled = !state.busy,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = rememberAccount.value,
                            onCheckedChange = { rememberAccount.value = it },
                            enabled = !state.busy,
                        )
                        Text(AuthStrings.t(AuthStringKey.RememberAccount))
                    }
                    Text(AuthStrings.t(AuthStringKey.SecureSessionOnly))
                    // Activation requires the recovery-code acknowledgment and exactly 6 digits.
                    // The acknowledgment flag is also passed to the model.
                    Button(
                        onClick = { model.verifyTotp(code.value, acceptedRecoveryCodes.value, rememberAccount.value, onVerified) },
                        enabled = !state.busy && acceptedRecoveryCodes.value && code.value.length == 6,
                    ) { Text(AuthStrings.t(AuthStringKey.FinishRegistration)) }
                }
                EmailRegistrationStage.SESSION -> {
                    Text(AuthStrings.t(AuthStringKey.RegistrationAlreadyComplete))
                    // Both buttons call finishSession and differ only in the boolean they pass.
                    // The rememberAccount checkbox plays no part in this stage.
                    Button(onClick = { model.finishSession(true, onVerified) }, enabled = !state.busy) {
                        Text(AuthStrings.t(AuthStringKey.RetrySaveLogin))
                    }
                    TextButton(onClick = { model.finishSession(false, onVerified) }, enabled = !state.busy) {
                        Text(AuthStrings.t(AuthStringKey.ContinueWithoutSaving))
                    }
                }
                EmailRegistrationStage.COMPLETE -> Text(AuthStrings.t(AuthStringKey.RegistrationComplete))
                EmailRegistrationStage.DETAILS -> Unit
            }
            // The spinner is appended below the stage content whenever busy, in every stage.
            if (state.busy) CircularProgressIndicator()
        }
    }
}
