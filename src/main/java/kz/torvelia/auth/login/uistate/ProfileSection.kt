/*
 * Shows a PIN entry field sized to the profile's stored PIN and, when the caller flags a failed
 * attempt, a red localized invalid-PIN message below it.
 */
package kz.torvelia.auth.login.uistate

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.core.utils.model.data.UserProfile

@Composable
fun ProfileSection(
    profile: UserProfile,
    pinError: Boolean,
    onPinEntered: (String) -> Unit
) {
    // Input length equals the stored PIN's character count, so a four-character PIN gives four
    // positions; a null PIN falls back to the four positions of the shortest local PIN.
    PinCodeInput(
        pinLength = profile.pin?.length ?: 4,
        onPinEntered = onPinEntered
    )

    // The spacer and message are added only while pinError is true, so the layout keeps no empty
    // gap otherwise.
    if (pinError) {
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = AuthStrings.t(AuthStringKey.InvalidPin),
            color = Color.Red,
            fontSize = 14.sp
        )
    }
}
