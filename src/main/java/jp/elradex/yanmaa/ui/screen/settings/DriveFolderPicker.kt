/*
 * Browses Google Drive folders in a dialog, keeping a stack of the folders opened so far as (id,
 * name) pairs. The top of the stack drives everything: an effect keyed on its id loads that
 * folder's children off the main thread and keeps only folders. Tapping a row pushes it, the back
 * arrow pops it, and the confirm button returns the top pair through onSelect. While loading the
 * list is null; a failure shows the error text in its place.
 */
package jp.elradex.yanmaa.ui.screen.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import jp.elradex.yanmaa.R
import jp.elradex.yanmaa.data.drive.DriveFileInfo
import jp.elradex.yanmaa.data.drive.GoogleDriveClient
import jp.elradex.yanmaa.ui.screen.editor.lambdaArrowBack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picks the Drive root folder: starts at the top of My Drive ("root"), goes into subfolders, and
 * hands the folder shown to onSelect as (id, name).
 */
@Composable
fun DriveFolderPicker(
    driveClient: GoogleDriveClient,
    onSelect: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Resolved in composition because the remember initializer below cannot call stringResource
    // but needs the label for the first path entry.
    val topName = stringResource(R.string.google_drive)
    // The folders opened so far, as (id, name); the last one is shown
    val path = remember { mutableStateListOf("root" to topName) }
    var folders by remember { mutableStateOf<List<DriveFileInfo>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val current = path.last()
    // Local copies let the when below smart-cast the nullable state.
    val list = folders
    val failure = error

    // Restarts whenever the shown folder changes, by push or pop, and the load still running for
    // the previous folder is cancelled.
    LaunchedEffect(current.first) {
        // Cleared first so the old folder's list or error is not shown while the new one loads.
        folders = null
        error = null
        try {
            // For example, a folder holding two subfolders and a text file lists just the two
            // subfolders.
            folders = withContext(Dispatchers.IO) { driveClient.listFiles(current.first) }
                .filter { it.mimeType == GoogleDriveClient.MIME_TYPE_FOLDER }
        } catch (e: Exception) {
            // Some exceptions carry no message; then the class name, such as "IOException", is
            // shown.
            error = e.message ?: e.javaClass.simpleName
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Popping is offered only below the top, so the "root" entry is never removed.
                if (path.size > 1) IconButton(onClick = { path.removeAt(path.lastIndex) }, content = lambdaArrowBack)
                // For example, "<top label> / Notes / Work" when two levels down.
                Text(path.joinToString(" / ") { it.second })
            }
        },
        text = {
            Column {
                // An error takes precedence over loading, and loading over an empty list.
                when {
                    failure != null -> Text(failure, color = MaterialTheme.colorScheme.error)
                    list == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    list.isEmpty() -> Text(stringResource(R.string.no_subfolders))
                    else -> LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        items(list, key = { it.id }) { folder ->
                            Row(
                                Modifier.fillMaxWidth().clickable { path.add(folder.id to folder.name) }.padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Filled.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                                Text(folder.name, Modifier.padding(start = 12.dp))
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSelect(current.first, current.second) }) {
                // Selects the folder being shown, not a row in the list; at the top, that is the
                // id "root" with the top label.
                Text(stringResource(R.string.select_this_folder))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}
