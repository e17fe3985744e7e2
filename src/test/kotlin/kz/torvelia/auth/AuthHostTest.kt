/*
 * The start's host switches between its first view and the real login and registration
 * screens. The credential store the screens read is pointed at a temporary home and the QA vault.
 */
package kz.torvelia.auth

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.nio.file.Files
import kotlin.test.Test
import kz.torvelia.auth.login.button
import kz.torvelia.auth.login.field
import kz.torvelia.auth.login.waitForText

@OptIn(ExperimentalTestApi::class)
class AuthHostTest {
    @Test
    fun `the host opens login and registration and comes back from each`() = runComposeUiTest {
        System.setProperty("user.home", Files.createTempDirectory("auth-host").toString())
        System.setProperty("optio.desktop.qa", "true")
        setContent { AuthHost() }
        button("Вход").performClick()
        field("Пароль *").assertExists()
        button("Назад").performClick()
        field("Пароль *").assertDoesNotExist()
        button("Регистрация").performClick()
        waitForText("БИН / ИИН")
        field("БИН / ИИН").assertExists()
        button("Назад").performClick()
        field("БИН / ИИН").assertDoesNotExist()
        button("Вход").assertExists()
    }
}
