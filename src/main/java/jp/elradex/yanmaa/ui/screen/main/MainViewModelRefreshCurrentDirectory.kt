/*
 * Reloads the children of one directory and splices them into the tree held in the UI state. It
 * finds the node's depth and lists one level deeper through the repository. It then replaces that
 * node's children and drops expanded entries under it. On success it clears the loading and error
 * flags; any exception becomes the error message instead.
 */
package jp.elradex.yanmaa.ui.screen.main

import android.net.Uri
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.refreshCurrentDirectory(
    currentUri: Uri,
    currentState: MainUiState,
) {
    // 現在のディレクトリのみを更新
    try {
        val uriString = currentUri.toString()

        // 既存のノードの深さを見つけて、その深さに合わせて読み込む
        val currentDepth = findNodeDepth(currentState.rootNodes, uriString)
        // Lists one level below the node's known depth: a depth of 2 gives depth 3.
        val childDepth = currentDepth + 1 // 既存の深さよりも1階層深く読み込む

        val newChildren =
            fileRepository.listDirectoryShallow(
                uri = currentUri,
                depth = childDepth,
            )

        // 更新対象配下の展開状態をリセット
        _uiState.update {
            // Inside this lambda, it.rootNodes is still the tree from before the reload. The
            // descendant check therefore also finds expanded folders that the new listing no
            // longer contains, and removes them.
            it.copy(
                isLoading = false,
                rootNodes = updateNodeChildren(it.rootNodes, uriString, newChildren),
                expandedFolders =
                    it.expandedFolders
                        .filterNot { expanded ->
                            // 更新対象の配下かどうかを判定
                            isDescendantOf(it.rootNodes, expanded, uriString)
                        }.toSet(),
                errorMessage = null,
            )
        }
    } catch (e: Exception) {
        // isLoading is cleared on failure too, so the loading flag does not stay set after a
        // failed reload.
        _uiState.update {
            it.copy(
                isLoading = false,
                errorMessage = e.message ?: "Failed to refresh directory",
            )
        }
    }
}
