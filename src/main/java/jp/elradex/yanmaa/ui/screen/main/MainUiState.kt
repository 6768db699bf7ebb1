/*
 * Holds the immutable state of the main screen: the directory tree, expanded folders, menu and
 * dialog flags, the current and root directory, an error message and a pending action. Callers
 * change it by replacing it with copies.
 */
package jp.elradex.yanmaa.ui.screen.main

import android.net.Uri
import jp.elradex.yanmaa.data.model.DirectoryNode
import jp.elradex.yanmaa.data.model.FileItem

/**
 * Every field has a default, so MainUiState() is a non-loading state with no tree, no root
 * directory, path "/" and PendingAction.NONE.
 */
data class MainUiState(
    val isLoading: Boolean = false,
    val rootNodes: List<DirectoryNode> = emptyList(),
    val expandedFolders: Set<String> = emptySet(),
    val contextMenuFile: FileItem? = null,
    val showContextMenu: Boolean = false,
    val showCreateMenu: Boolean = false,
    // 現在のディレクトリのURI
    val currentParentUri: Uri? = null,
    // 現在のディレクトリのパス
    val currentParentPath: String = "/",
    // ルートディレクトリのURI
    val rootUri: Uri? = null,
    val hasRootDirectory: Boolean = false,
    val errorMessage: String? = null,
    val showExtensionMismatchDialog: Boolean = false,
    val mismatchFile: FileItem? = null,
    val expectedExtension: String = "",
    val pendingAction: PendingAction = PendingAction.NONE,
)
