/*
 * Declares the storage contract for reading, writing, creating, deleting, renaming and listing
 * files by Uri, so callers can switch between implementations without changing their code. Every
 * member except changeExtension is a suspend function and must be called from a coroutine.
 */
package jp.elradex.yanmaa.data.repository

import android.net.Uri
import jp.elradex.yanmaa.data.model.DirectoryNode

// ⚠️ ファイルをファイルとして扱う
// - 全ての操作を抽象化
// - ローカル/Drive で実装を差し替え可能
interface FileRepository {
    
    // === 基本操作 ===
    suspend fun readFile(uri: Uri): Result<ByteArray>
    suspend fun writeFile(uri: Uri, data: ByteArray): Boolean
    suspend fun createFile(parentUri: Uri, fileName: String): Uri?
    suspend fun createDirectory(parentUri: Uri, dirName: String): Uri?
    suspend fun delete(uri: Uri): Boolean
    
    // === メタ情報 ===
    suspend fun getFileName(uri: Uri): String?
    suspend fun isEncrypted(uri: Uri): Boolean
    
    // === .yanmaa 専用 ===
    suspend fun isActuallyEncrypted(uri: Uri): Boolean
    suspend fun checkExtensionMismatch(uri: Uri): Pair<String, Boolean>
    /**
     * This is not a suspend function and takes only strings, so it can run outside a coroutine and
     * works on the name alone rather than on stored data.
     */
    fun changeExtension(fileName: String, newExtension: String): String
    suspend fun renameFile(uri: Uri, newName: String): Uri?
    
    // === ディレクトリツリー構築 ===
    suspend fun buildDirectoryTree(rootUri: Uri): List<DirectoryNode>
    
    // === 浅い読み込み（遅延読み込み対応） ===
    suspend fun listDirectoryShallow(uri: Uri, depth: Int = 0): List<DirectoryNode>
}
