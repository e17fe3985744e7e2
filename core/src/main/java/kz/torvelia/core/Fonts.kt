/*
 * Roboto font families loaded from the bundled TTF resources.
 */
package kz.torvelia.core

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

fun robotoLightFont(): FontFamily = FontFamily(Font("font/roboto_light.ttf", FontWeight.Light))

fun robotoBoldFont(): FontFamily = FontFamily(Font("font/roboto_bold.ttf", FontWeight.Bold))
