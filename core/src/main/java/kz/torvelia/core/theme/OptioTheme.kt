/*
 * The app's Material color scheme and the few extra colors the screens read.
 */
package kz.torvelia.core.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

data class OptioColors(val appBackground: Color)

fun optioColorScheme(): ColorScheme = lightColorScheme(
    primary = Color(0xFF001EFF),
    background = Color(0xFFF5F6FA),
    surface = Color.White,
)

fun optioColors(): OptioColors = OptioColors(appBackground = Color(0xFFF5F6FA))
