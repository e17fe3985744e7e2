/*
 * Shows a registration success alert through AdaptiveFormAlert with a single confirm button and
 * empty title, dismiss and content slots.
 */
package kz.torvelia.auth.utils

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.core.main_utils.AdaptiveFormAlert

/**
 * Both closing the alert and pressing the confirm button call the same onDismiss, so the caller
 * handles either path in one place and owns any state that keeps the dialog shown.
 */
@Composable
fun RegistrationSuccessDialog(
    onDismiss: () -> Unit
) {
    AdaptiveFormAlert(
        onDismiss = onDismiss,
        dismissButton = { },
        title = { },
        confirmButton = {
            Button(
                onClick = onDismiss,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF001EFF)
                )
            ) {
                // The label reads back-to-login, but the button only calls onDismiss; any
                // navigation back to login has to happen in the caller's callback.
                Text(AuthStrings.t(AuthStringKey.BackToLogin))
            }
        }
    ) {

    }
}
