/*
 * A back bar: a back arrow button followed by the screen name.
 */
package kz.torvelia.core.utils.arrow_back

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

@Composable
fun ArrowBackMobile(onBack: () -> Unit, topBarName: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("←") }
        Text(topBarName)
    }
}
