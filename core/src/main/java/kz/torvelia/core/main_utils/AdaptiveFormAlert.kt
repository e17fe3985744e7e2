/*
 * An alert dialog with title, content and confirm and dismiss slots.
 */
package kz.torvelia.core.main_utils

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable

/**
 * Hands its slots to AlertDialog unchanged, with content in the text slot. onDismiss runs on a
 * dismiss request such as an outside click, not when the buttons are pressed.
 */
@Composable
fun AdaptiveFormAlert(
    onDismiss: () -> Unit,
    dismissButton: @Composable () -> Unit,
    title: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        title = title,
        text = content,
    )
}
