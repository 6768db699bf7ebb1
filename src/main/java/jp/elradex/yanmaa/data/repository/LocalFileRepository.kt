/*
 * Implements FileRepository by forwarding each call to StorageAccessHelper. Every suspend method
 * moves the helper call onto the IO dispatcher with withContext, which keeps blocking storage work
 * off the calling thread. Results pass through unchanged, and any exception the helper throws
 * reaches the caller.
 */
package jp.elradex.yanmaa.data.repository

import android.net.Uri
import jp.elradex.yanmaa.data.StorageAccessHelper
import jp.elradex.yanmaa.data.model.DirectoryNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * FileRepository の実装
 * StorageAccessHelper をラップし、IO ディスパッチャで実行する
 */
class LocalFileRepository(
    private val storageHelper: StorageAccessHelper
) : FileRepository {

    override suspend fun buildDirectoryTree(rootUri: Uri): List<DirectoryNode> =
        withContext(Dispatchers.IO) {
            storageHelper.buildDirectoryTree(rootUri)
        }

    /**
     * The depth value is passed on as given, with no range check at this layer.
     */
    override suspend fun listDirectoryShallow(uri: Uri, depth: Int): List<DirectoryNode> =
        withContext(Dispatchers.IO) {
            storageHelper.listDirectoryShallow(uri, depth)
        }

    /**
     * Failures come back inside the helper's Result, and nothing is added here.
     */
    override suspend fun readFile(uri: Uri): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            storageHelper.readFile(uri)
        }

    override suspend fun writeFile(uri: Uri, data: ByteArray): Boolean =
        withContext(Dispatchers.IO) {
            storageHelper.writeFile(uri, data)
        }

    /**
     * A null Uri from the helper is returned as is, so callers must check it before using it.
     */
    override suspend fun createFile(parentUri: Uri, fileName: String): Uri? =
        withContext(Dispatchers.IO) {
            storageHelper.createFile(parentUri, fileName)
        }

    override suspend fun createDirectory(parentUri: Uri, dirName: String): Uri? =
        withContext(Dispatchers.IO) {
            storageHelper.createDirectory(parentUri, dirName)
        }

    override suspend fun delete(uri: Uri): Boolean =
        withContext(Dispatchers.IO) {
            storageHelper.delete(uri)
        }

    override suspend fun renameFile(uri: Uri, newName: String): Uri? =
        withContext(Dispatchers.IO) {
            storageHelper.renameFile(uri, newName)
        }

    /**
     * Calls isEncryptedFile, a different helper method from the one isActuallyEncrypted uses.
     */
    override suspend fun isEncrypted(uri: Uri): Boolean =
        withContext(Dispatchers.IO) {
            storageHelper.isEncryptedFile(uri)
        }

    override suspend fun isActuallyEncrypted(uri: Uri): Boolean =
        withContext(Dispatchers.IO) {
            storageHelper.isActuallyEncrypted(uri)
        }

    override suspend fun getFileName(uri: Uri): String? =
        withContext(Dispatchers.IO) {
            storageHelper.getFileName(uri)
        }

    override suspend fun checkExtensionMismatch(uri: Uri): Pair<String, Boolean> =
        withContext(Dispatchers.IO) {
            storageHelper.checkExtensionMismatch(uri)
        }

    /**
     * This method is not suspend and not dispatched, so it runs on the caller's thread and takes
     * only a name.
     */
    override fun changeExtension(fileName: String, newExtension: String): String =
        storageHelper.changeExtension(fileName, newExtension)
}
