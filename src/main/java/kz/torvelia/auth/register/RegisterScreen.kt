/*
 * Renders registration by combining two view models: RegisterViewModel holds the form fields,
 * dialog flag and errors, while EmailRegistrationViewModel tracks the email verification stage.
 * While that stage is DETAILS, the form appears in a desktop or mobile layout; any later stage
 * shows the verification screen instead. Both models are disposed when they leave composition.
 */
package kz.torvelia.auth.register

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import kz.torvelia.auth.api.OptioSessionStore
import kz.torvelia.auth.login.toLoginUserProfile
import kz.torvelia.auth.register.viewmodel.EmailRegistrationStage
import kz.torvelia.auth.register.viewmodel.EmailRegistrationViewModel
import kz.torvelia.auth.register.viewmodel.RegisterViewModel
import kz.torvelia.auth.utils.RegistrationSuccessDialog
import kz.torvelia.core.isDesktop
import kz.torvelia.core.theme.optioColorScheme
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.core.utils.support.SupportDialog

@Composable
fun RegisterScreen(
    onBack: () -> Unit,
    onLoginSuccess: (UserProfile) -> Unit,
    onOpenGitHub: (String) -> Unit = {},
    viewModel: RegisterViewModel = remember { RegisterViewModel() },
    emailModel: EmailRegistrationViewModel = remember { EmailRegistrationViewModel() }
) {
    DisposableEffect(viewModel) { onDispose { viewModel.dispose() } }
    DisposableEffect(emailModel) { onDispose { emailModel.dispose() } }
    val state by viewModel.state.collectAsState()
    val email by emailModel.state.collectAsState()
    val actions = RegisterPresentationActions(
        onBack = onBack,
        onModuleChanged = viewModel::onModuleChanged,
        onBusinessTypeChanged = viewModel::onBusinessTypeChanged,
        onBinChanged = viewModel::onBinChanged,
        onOrganizationNameChanged = viewModel::onOrganizationNameChanged,
        onOwnerFullNameChanged = viewModel::onOwnerFullNameChanged,
        onPhoneChanged = viewModel::onPhoneChanged,
        onPasswordChanged = viewModel::onPasswordChanged,
        onEmailChanged = viewModel::onEmailChanged,
        onRegister = {
            viewModel.emailRegistrationRequest()?.let {
                // Submission goes ahead only when emailRegistrationRequest returns non-null; the
                // request then goes to the email model and the password field is cleared.
                emailModel.begin(it)
                viewModel.onPasswordChanged("")
            }
        },
        onOpenGitHub = { onOpenGitHub("https://github.com/example-developer") }
    )
    MaterialTheme(colorScheme = optioColorScheme()) {
        if (email.stage == EmailRegistrationStage.DETAILS) {
            // The form's busy flag comes from the email model, so it reflects the email request's
            // progress.
            val presented = state.copy(isLoading = email.busy)
            if (isDesktop()) DesktopRegisterPresentation(presented, actions)
            else MobileRegisterPresentation(presented, actions)
            // Dismissing an email error clears it on the email model, so the form is usable again.
            email.error?.let { SupportDialog(emailModel::dismissError, it) }
        } else {
            EmailRegistrationVerification(email, emailModel, onBack) {
                // The session is stored before the profile is passed on, so onLoginSuccess runs
                // with it already set.
                OptioSessionStore.set(it)
                onLoginSuccess(it.toLoginUserProfile())
            }
        }
    }
    // When the success dialog closes, it is dismissed in the view model and then onBack leaves the
    // screen.
    if (state.showDialog) RegistrationSuccessDialog {
        viewModel.dismissDialog()
        onBack()
    }

    // Dismissal passes the current password back to onPasswordChanged.
    state.errorMessage?.let { msg ->
        SupportDialog(onDismiss = { viewModel.onPasswordChanged(state.password) }, message = msg)
    }
}
