/*
 * The start: a desktop window hosting the sign-in and registration screens. The first view offers
 * Login and Registration; both screens return there through onBack, and a successful sign-in shows
 * the signed-in profile with a way back. The backend address comes from platformBackendBaseUrl().
 */
package kz.torvelia.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.auth.login.LoginScreen
import kz.torvelia.auth.register.RegisterScreen
import kz.torvelia.core.openUrl
import kz.torvelia.core.theme.optioColorScheme
import kz.torvelia.core.utils.model.data.UserProfile

/**
 * Which view the window shows. SignedIn carries the profile returned by either the login or the
 * registration screen.
 */
private sealed interface AuthView {
    data object Start : AuthView
    data object Login : AuthView
    data object Register : AuthView
    data class SignedIn(val profile: UserProfile) : AuthView
}

@Composable
fun AuthHost() {
    // remember keeps the view across recompositions of AuthHost, and assigning a new value swaps
    // the screen that is shown.
    var view: AuthView by remember { mutableStateOf(AuthView.Start) }
    // current is a stable copy, so the SignedIn branch can read profile after the smart cast,
    // which the delegated var would not allow.
    when (val current = view) {
        AuthView.Start -> HostColumn {
            Button(onClick = { view = AuthView.Login }) { Text(AuthStrings.t(AuthStringKey.Login)) }
            Button(onClick = { view = AuthView.Register }) { Text(AuthStrings.t(AuthStringKey.Registration)) }
        }
        // Login and registration get the same callbacks: success goes straight to SignedIn, back
        // returns to Start, and the GitHub link opens in the system browser.
        AuthView.Login -> LoginScreen(
            onBack = { view = AuthView.Start },
            onLoginSuccess = { view = AuthView.SignedIn(it) },
            onOpenGitHub = ::openUrl,
        )
        AuthView.Register -> RegisterScreen(
            onBack = { view = AuthView.Start },
            onLoginSuccess = { view = AuthView.SignedIn(it) },
            onOpenGitHub = ::openUrl,
        )
        is AuthView.SignedIn -> HostColumn {
            Text(current.profile.businessName, style = MaterialTheme.typography.headlineSmall)
            Text(current.profile.directorName)
            // Going back drops the profile, because this view is the only place the host keeps it.
            Button(onClick = { view = AuthView.Start }) { Text(AuthStrings.t(AuthStringKey.BackToLogin)) }
        }
    }
}

/**
 * The Start and SignedIn views are wrapped in the app theme here, while the host does not wrap
 * LoginScreen or RegisterScreen in it.
 */
@Composable
private fun HostColumn(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = optioColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { content() }
        }
    }
}

/**
 * application keeps running until exitApplication is called, which happens on the window's close
 * request, so closing the only window ends the program.
 */
fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = AuthStrings.t(AuthStringKey.Login),
        state = rememberWindowState(width = 1100.dp, height = 760.dp),
    ) {
        AuthHost()
    }
}
