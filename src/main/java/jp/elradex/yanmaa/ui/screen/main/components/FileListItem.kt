/*
 * Renders one row of a tree-style file list from a DirectoryNode, indented by the node's depth,
 * with icon, label and tint picked from the item's directory and encrypted flags. A tap anywhere
 * on the row calls the folder or file callback according to item.isDirectory, while a long press
 * always calls onFileLongClick, for folders as well as files. The caller owns expansion state and
 * passes it in as isExpanded, which only selects the open-folder icon.
 */
package jp.elradex.yanmaa.ui.screen.main.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.elradex.yanmaa.data.model.DirectoryNode

@Composable
fun FileListItem(
    node: DirectoryNode,
    isExpanded: Boolean,
    onFolderClick: () -> Unit,
    onFileClick: () -> Unit,
    onFileLongClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val item = node.item
    // Each depth level adds 24.dp on top of the 16.dp base start padding, so depth 0 starts at
    // 16.dp and depth 2 at 48.dp + 16.dp = 64.dp.
    val indent = (node.depth * 24).dp
    
    // The click handlers sit on the Surface, outside the Row's padding, so the whole row is the
    // touch target.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = {
                    if (item.isDirectory) {
                        onFolderClick()
                    } else {
                        onFileClick()
                    }
                },
                onLongClick = { onFileLongClick() }
            ),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = indent + 16.dp,
                    top = 12.dp,
                    end = 16.dp,
                    bottom = 12.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = when {
                    // Directory checks come before isEncrypted, so an item flagged as both shows a
                    // folder, never the lock; isExpanded is ignored for files.
                    item.isDirectory && isExpanded -> Icons.Default.FolderOpen
                    item.isDirectory -> Icons.Default.Folder
                    item.isEncrypted -> Icons.Default.Lock
                    else -> Icons.Default.Description
                },
                contentDescription = when {
                    // Expanded and collapsed folders share the same description, unlike their
                    // icons.
                    item.isDirectory -> "Folder"
                    item.isEncrypted -> "Encrypted file"
                    else -> "File"
                },
                modifier = Modifier.size(24.dp),
                tint = when {
                    item.isDirectory -> MaterialTheme.colorScheme.primary
                    item.isEncrypted -> MaterialTheme.colorScheme.tertiary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
            
            Spacer(modifier = Modifier.width(12.dp))
            
            Text(
                text = item.name,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}
