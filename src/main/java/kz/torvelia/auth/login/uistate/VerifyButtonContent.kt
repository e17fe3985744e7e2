/*
 * Holds a shared composable row content that shows the localized verify label as black 18sp light
 * Roboto text.
 */
package kz.torvelia.auth.login.uistate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.core.robotoLightFont

/**
 * The RowScope receiver means this lambda can only be invoked inside a Row-based content slot.
 */
internal val verifyButtonContent: @Composable RowScope.() -> Unit =
    {
        val label = AuthStrings.t(AuthStringKey.Verify)
        Text(
            text = label,
            color = Color.Black,
            fontSize = 18.sp,
            fontFamily = robotoLightFont(),
            fontWeight = FontWeight.Light,
        )
    }
