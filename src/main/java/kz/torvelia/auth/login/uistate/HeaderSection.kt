/*
 * Renders the top part of the login screen: a back bar, a BIN/IIN field, then a username field and
 * a profile section that appear in steps. HeaderSection picks a desktop row or a mobile stack from
 * isDesktop. In both cases it passes the same values and callbacks to InputHeaderSection, which
 * decides which later steps are shown. The caller holds all state, and these composables only draw
 * it and forward user input through the callbacks.
 */
package kz.torvelia.auth.login.uistate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.core.utils.arrow_back.ArrowBackMobile
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.core.utils.place_holder.BinOrIinInputField

@Composable
fun HeaderSection(
    isDesktop: Boolean,
    binOrIin: String,
    onBinOrIinChange: (String) -> Unit,
    onSubmitBin: () -> Unit,
    companyMatched: Boolean,
    companyTag: String,
    username: String,
    onUsernameChange: (String) -> Unit,
    onSubmitUsername: () -> Unit,
    selectedProfile: UserProfile?,
    pinError: Boolean,
    onPinEntered: (String) -> Unit,
    onBack: () -> Unit,
) {
    // On desktop the back bar sits at the left and the inputs go in a column with weight 1f. That
    // column takes all the width left after the back bar and the fixed 50dp spacer, so its
    // centered content is centered within that remaining space.
    if (isDesktop) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back Button
            ArrowBackMobile(
                onBack = onBack,
                topBarName = AuthStrings.t(AuthStringKey.Login),
            )

            // Input Fields with centered alignment
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the desktop layout shows this large title, which is the same Login string
                // as the back bar's name, uppercased.
                Text(
                    AuthStrings.t(AuthStringKey.Login).uppercase(),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))

                BinOrIinInputField(
                    label = AuthStrings.t(AuthStringKey.BinOrIin),
                    text = binOrIin,
                    onTextChange = onBinOrIinChange,
                    onSubmit = { onSubmitBin() }
                )
                InputHeaderSection(
                    companyMatched = companyMatched,
                    companyTag = companyTag,
                    username = username,
                    onUsernameChange = onUsernameChange,
                    onSubmitUsername = onSubmitUsername,
                    selectedProfile = selectedProfile,
                    pinError = pinError,
                    onPinEntered = onPinEntered,
                )
            }

            // Fixed-width space on the right
            Spacer(Modifier.width(50.dp))
        }

    } else {
        // The mobile branch has no wrapping Row or Column, so these children go straight into
        // whatever layout calls HeaderSection. How they stack therefore depends on that caller.
        ArrowBackMobile(
            onBack = onBack,
            topBarName = AuthStrings.t(AuthStringKey.Login),
        )
        // Mobile layout
        Spacer(Modifier.height(16.dp))
        BinOrIinInputField(
            label = AuthStrings.t(AuthStringKey.BinOrIin),
            text = binOrIin,
            onTextChange = onBinOrIinChange,
            onSubmit = { onSubmitBin() }
        )
        InputHeaderSection(
            companyMatched = companyMatched,
            companyTag = companyTag,
            username = username,
            onUsernameChange = onUsernameChange,
            onSubmitUsername = onSubmitUsername,
            selectedProfile = selectedProfile,
            pinError = pinError,
            onPinEntered = onPinEntered,
        )
    }
}

/**
 * Shared by both layouts, so the username and profile steps behave the same on desktop and mobile.
 */
@Composable
fun InputHeaderSection(
    companyMatched: Boolean,
    companyTag: String,
    username: String,
    onUsernameChange: (String) -> Unit,
    onSubmitUsername: () -> Unit,
    selectedProfile: UserProfile?,
    pinError: Boolean,
    onPinEntered: (String) -> Unit,
) {
    // Both 16dp spacers are always emitted, even when the sections between or after them are
    // hidden. The gap below the BIN/IIN field is therefore at least 32dp.
    Spacer(Modifier.height(16.dp))
    // The username field appears only after companyMatched is true, and it uses companyTag as its
    // label. It stays disabled until selectedProfile is non-null, so it can be visible but not
    // editable.
    if (companyMatched) {
        UsernameInputField(
            companyTag = companyTag,
            username = username,
            onUsernameChange = onUsernameChange,
            onSubmit = { onSubmitUsername() },
            isVerified = selectedProfile != null
        )
    }
    Spacer(Modifier.height(16.dp))
    // The profile section appears only for a non-null profile. pinError drives its error state,
    // and each entered string is forwarded to onPinEntered.
    if (selectedProfile != null) {
        ProfileSection(
            profile = selectedProfile,
            pinError = pinError,
            onPinEntered = onPinEntered
        )
    }
}
