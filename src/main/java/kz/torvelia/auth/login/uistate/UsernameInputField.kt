/*
 * Renders a login username field: a bold, fixed company tag and slash, followed by an editable
 * single-line text box, inside a rounded gray border, with a submit button underneath while the
 * user is unverified. The field is controlled, so the caller holds the username, receives each
 * edit through onUsernameChange and must pass the new value back in, or typing will not show. Its
 * width depends on the platform: fixed on desktop, full width elsewhere.
 */
package kz.torvelia.auth.login.uistate

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.torvelia.core.getPlatform
import kz.torvelia.core.robotoBoldFont

@Composable
fun UsernameInputField(
    companyTag: String,
    username: String,
    onUsernameChange: (String) -> Unit,
    onSubmit: () -> Unit,
    isVerified: Boolean
) {
    // Matches case-insensitively, so any platform name containing "desktop" in any casing gets the
    // fixed 360 dp width.
    val isDesktop = getPlatform().name.lowercase().contains("desktop")

    val fieldModifier = if (isDesktop) Modifier.width(360.dp) else Modifier.fillMaxWidth()
    // Shared by the bordered box and the button, so both always have the same width and a 44 dp
    // height.
    val elementModifier = Modifier.then(fieldModifier).height(44.dp)

    val borderColor = Color.Gray
    val textColor = Color.Black

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Padding comes after the border, so the border sits on the outer edge and the content is
        // inset 12 dp horizontally and 8 dp vertically.
        Box(
            modifier = elementModifier
                .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "$companyTag /",
                    color = textColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = robotoBoldFont()
                )
                BasicTextField(
                    value = username,
                    onValueChange = { onUsernameChange(it) },
                    modifier = Modifier.padding(start = 6.dp),
                    textStyle = TextStyle(
                        color = textColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = robotoBoldFont()
                    ),
                    singleLine = true
                )
            }
        }

        // Once verified, the spacer and button are dropped, leaving only the field and no way to
        // call onSubmit from here.
        if (!isVerified) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = onSubmit,
                modifier = elementModifier,
                shape = RoundedCornerShape(20.dp),
                border = BorderStroke(1.dp, Color(0xFF001EFF))
            ) { Text(text = "Далее") }
        }
    }
}
