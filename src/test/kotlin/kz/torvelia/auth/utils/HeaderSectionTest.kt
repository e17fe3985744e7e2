/*
 * The BIN/IIN header leads from the BIN to the username and then to the PIN, and the phone
 * field keeps ten local digits shown in groups.
 */
package kz.torvelia.auth.utils

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kz.torvelia.auth.login.button
import kz.torvelia.auth.login.field
import kz.torvelia.auth.login.testSession
import kz.torvelia.auth.login.toLoginUserProfile
import kz.torvelia.auth.login.uistate.HeaderSection
import kz.torvelia.auth.login.uistate.ProfileSection

@OptIn(ExperimentalTestApi::class)
class HeaderSectionTest {
    @Test
    fun `BIN, then username, then PIN with its error`() = runComposeUiTest {
        // Gives the session's profile the PIN "1234", so any other four digits count as wrong.
        val profile = testSession().toLoginUserProfile().copy(pin = "1234")
        setContent {
            var bin by remember { mutableStateOf("") }
            var matched by remember { mutableStateOf(false) }
            var username by remember { mutableStateOf("") }
            var verified by remember { mutableStateOf(false) }
            var pin by remember { mutableStateOf("") }
            // The callbacks imitate the screen's logic: a BIN matches when it has 12 characters,
            // the username is verified only as "aidar", and a PIN error shows once four digits
            // differ from the profile's PIN.
            HeaderSection(
                isDesktop = true, binOrIin = bin, onBinOrIinChange = { bin = it }, onSubmitBin = { matched = bin.length == 12 },
                companyMatched = matched, companyTag = "NUR", username = username, onUsernameChange = { username = it },
                onSubmitUsername = { verified = username == "aidar" }, selectedProfile = profile.takeIf { verified },
                pinError = pin.length == 4 && pin != profile.pin, onPinEntered = { pin = it }, onBack = {},
            )
        }
        // The dashes are dropped, so the field keeps only the 12 digits.
        field("БИН / ИИН").performTextReplacement("1234-5678-9012")
        field("БИН / ИИН").assertTextContains("123456789012")
        button("→").performClick()
        // After the BIN matches, the company tag appears as the prefix of the username.
        onNodeWithText("NUR /").assertExists()
        // Picks the second editable field, which at this point is the username input.
        onAllNodes(hasSetTextAction())[1].performTextReplacement("aidar")
        button("Далее").performClick()
        // Four wrong digits show the error; replacing them with the stored PIN clears it.
        field("PIN").performTextReplacement("0000")
        onNodeWithText("❌ Неверный PIN-код").assertExists()
        field("PIN").performTextReplacement("1234")
        onNodeWithText("❌ Неверный PIN-код").assertDoesNotExist()
    }

    @Test
    fun `a profile without a stored PIN takes four digits`() = runComposeUiTest {
        var entered = ""
        // This profile comes straight from testSession without a PIN set, and the field still
        // stops at four digits.
        setContent { ProfileSection(testSession().toLoginUserProfile(), pinError = false) { entered = it } }
        field("PIN").performTextReplacement("12345678")
        assertEquals("1234", entered)
    }

    @Test
    fun `phone field keeps local digits and shows them grouped`() = runComposeUiTest {
        var stored = ""
        setContent {
            var phone by remember { mutableStateOf("") }
            PhoneInputField(label = "Телефон", value = phone, onValueChange = { phone = it; stored = it })
        }
        // Separators are dropped: the state gets "70112345", the field shows the digits grouped,
        // and the counter reads 8 of 10.
        field("Телефон").performTextReplacement("701-123-45")
        assertEquals("70112345", stored)
        field("Телефон").assertTextContains("701 123 45")
        onNodeWithText("8/10").assertExists()
    }

    @Test
    fun `phone field takes a pasted number with its prefix, and typing stops at ten digits`() = runComposeUiTest {
        setContent {
            var phone by remember { mutableStateOf("") }
            PhoneInputField(label = "Телефон", value = phone, onValueChange = { phone = it })
        }
        val phone = field("Телефон")
        // A pasted number starting with +7 or 8 loses that prefix, leaving ten local digits shown
        // as "701 555 44 33".
        for (pasted in listOf("+7 701 555 44 33", "87015554433")) {
            phone.performTextClearance()
            phone.performTextReplacement(pasted)
            phone.assertTextContains("701 555 44 33")
        }
        phone.performTextClearance()
        // The eleventh digit strips the leading 8; the twelfth is ignored.
        "870155544339".forEach { phone.performTextInput("$it") }
        phone.assertTextContains("701 555 44 33")
    }
}
