/*
 * Creates an empty file under a parent directory and adds it to the in-memory tree, reporting any
 * failure through errorMessage in the UI state.
 */
package jp.elradex.yanmaa.ui.screen.main

import android.net.Uri
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.createFile(
    fileName: String,
    parentUri: Uri,
) {
    try {
        // Keeps names that already end in .txt or .chi, in any case, so "notes.CHI" stays as is
        // and "notes" becomes "notes.txt".
        val fileNameWithExt =
            if (fileName.endsWith(".txt", ignoreCase = true) ||
                fileName.endsWith(
                    ".chi",
                    ignoreCase = true,
                )
            ) {
                fileName
            } else {
                "$fileName.txt"
            }

        // A null URI returns early, so nothing is written and the tree is left unchanged.
        val fileUri = fileRepository.createFile(parentUri, fileNameWithExt) ?: run {
            _uiState.update { it.copy(errorMessage = "Failed to create file") }
            return
        }

        // 空のファイルを書き込み
        fileRepository.writeFile(fileUri, ByteArray(0))

        // ディレクトリツリーを更新
        addFileToTree(parentUri, fileUri, fileNameWithExt)
    } catch (e: Exception) {
        _uiState.update { it.copy(errorMessage = e.message ?: "Failed to create file") }
    }
}
