/*
 * Compose dialog that asks for a new file name and hands the typed text to onConfirm; closing it
 * through the No button or a dismiss request outside the dialog goes to onDismiss.
 */
package jp.elradex.yanmaa.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import jp.elradex.yanmaa.R

@Composable
fun CreateFileDialog(
    onConfirm: (fileNameWithExtension: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Held with remember, so the text survives recomposition but starts empty again each time the
    // dialog enters composition.
    var newItemName by remember { mutableStateOf("") }
    // The Yes button stays disabled while the text is blank, so input such as three spaces cannot
    // be confirmed; otherwise the text goes to onConfirm untrimmed, exactly as typed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = stringResource(R.string.dlg_title_create_file)) },
        text = {
            Column {
                OutlinedTextField(
                    value = newItemName,
                    onValueChange = { newItemName = it },
                    label = {
                        Text(text = stringResource(R.string.dlg_msg_create_file_hint_display))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                // Static hint under the field; this composable itself adds no extension to the
                // name.
                Text(
                    text = stringResource(R.string.txt_extension_auto_added),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(newItemName) },
                enabled = newItemName.isNotBlank()
            ) { Text(text = stringResource(R.string.btn_yes)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = stringResource(R.string.btn_no)) }
        }
    )
}
