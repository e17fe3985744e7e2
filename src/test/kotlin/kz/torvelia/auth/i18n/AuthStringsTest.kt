/*
 * Every language has a text for every auth string key.
 */
package kz.torvelia.auth.i18n

import kotlin.test.Test
import kotlin.test.assertTrue
import kz.torvelia.core.i18n.OptioLanguage

class AuthStringsTest {
    @Test
    fun `every language has a complete table`() {
        OptioLanguage.entries.forEach { assertTrue(AuthStrings.hasCompleteTable(it), "$it") }
    }
}
