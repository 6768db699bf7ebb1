/*
 * Shows a directory tree as one scrolling list by flattening it to its visible rows, then sends
 * folder toggles, file clicks and long clicks back through callbacks. Which folders are open is
 * held by the caller in expandedFolders, keyed by URI string.
 */
package jp.elradex.yanmaa.ui.screen.main.components

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jp.elradex.yanmaa.data.model.DirectoryNode
import jp.elradex.yanmaa.data.model.FileItem

@Composable
fun DirectoryTree(
    nodes: List<DirectoryNode>,
    expandedFolders: Set<String>,
    onFolderToggle: (String, String) -> Unit,
    onFileClick: (Uri) -> Unit,
    onFileLongClick: (FileItem) -> Unit,
    modifier: Modifier = Modifier
) {
    val flatNodes = flattenNodes(nodes, expandedFolders)

    LazyColumn(modifier = modifier.fillMaxSize()) {
        // Row keys are URI strings, so each visible row needs a distinct URI.
        items(flatNodes, key = { it.item.uri.toString() }) { node ->
            val isExpanded = expandedFolders.contains(node.item.uri.toString())
            FileListItem(
                node = node,
                isExpanded = isExpanded,
                onFolderClick = { onFolderToggle(node.item.uri.toString(), node.item.name) },
                onFileClick = { onFileClick(node.item.uri) },
                onFileLongClick = { onFileLongClick(node.item) }
            )
            HorizontalDivider()
        }
    }
}

// Flattens the tree in display order, descending only into expanded folders.
private fun flattenNodes(
    nodes: List<DirectoryNode>,
    expandedFolders: Set<String>
): List<DirectoryNode> {
    val result = mutableListOf<DirectoryNode>()
    nodes.forEach { node ->
        result.add(node)
        // A collapsed folder still adds its own row but none of its descendants.
        if (node.item.isDirectory && expandedFolders.contains(node.item.uri.toString())) {
            result.addAll(flattenNodes(node.children, expandedFolders))
        }
    }
    return result
}
