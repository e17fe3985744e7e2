/*
 * The phone transformation's offsets: cursor positions map across the inserted group spaces both
 * ways.
 */
package kz.torvelia.auth.utils

import androidx.compose.ui.text.AnnotatedString
import kotlin.test.Test
import kotlin.test.assertEquals

class KazakhstanPhoneVisualTransformationTest {
    @Test
    fun `offsets map across the group spaces`() {
        val transformed = KazakhstanPhoneVisualTransformation.filter(AnnotatedString("7011234567"))
        assertEquals("701 123 45 67", transformed.text.text)
        val mapping = transformed.offsetMapping
        assertEquals(listOf(0, 3, 5, 6, 7, 9, 10, 13), listOf(0, 3, 4, 5, 6, 7, 8, 10).map(mapping::originalToTransformed))
        assertEquals(listOf(0, 3, 3, 4, 6, 6, 10), listOf(0, 3, 4, 5, 7, 8, 13).map(mapping::transformedToOriginal))
        // An offset past the digits is clamped to them: 4 digits show as "701 1".
        assertEquals(5, KazakhstanPhoneVisualTransformation.filter(AnnotatedString("7011")).offsetMapping.originalToTransformed(9))
    }
}
