/*
 * Implements FileRepository on top of a Google Drive client. Each method turns the incoming Uri
 * into a Drive file ID with DriveUri.toFileId, runs the client call on Dispatchers.IO, and maps
 * the result back to a Uri, boolean or Result. Reading, writing, creating, deleting and renaming
 * catch any Exception and report failure as Result.failure, false or null. Listing, name lookup
 * and the encryption checks let exceptions propagate. A file counts as encrypted in two ways: by
 * its .chi name suffix, or by a "BF01" header in its first four bytes.
 */
package jp.elradex.yanmaa.data.repository

import android.net.Uri
import jp.elradex.yanmaa.data.drive.DriveFileInfo
import jp.elradex.yanmaa.data.drive.DriveUri
import jp.elradex.yanmaa.data.drive.GoogleDriveClient
import jp.elradex.yanmaa.data.model.DirectoryNode
import jp.elradex.yanmaa.data.model.FileItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GoogleDriveFileRepository(
    private val driveClient: GoogleDriveClient
) : FileRepository {

    override suspend fun buildDirectoryTree(rootUri: Uri): List<DirectoryNode> {
        // ルート直下だけを返す
        return listDirectoryShallow(rootUri, depth = 0)
    }

    /**
     * Lists one level only: every node gets empty children and the given depth, so reaching a
     * deeper level needs another call. Folders sort first because false orders before true; ties
     * sort by lowercase name, e.g. folder "b", then "A.txt", then "c.chi".
     */
    override suspend fun listDirectoryShallow(uri: Uri, depth: Int): List<DirectoryNode> =
        withContext(Dispatchers.IO) {
            val folderId = DriveUri.toFileId(uri)
            val files = driveClient.listFiles(folderId)
            files.map { it.toDirectoryNode(depth) }
                .sortedWith(compareBy({ !it.item.isDirectory }, { it.item.name.lowercase() }))
        }

    /**
     * Exceptions from the ID conversion or the client become Result.failure instead of
     * propagating.
     */
    override suspend fun readFile(uri: Uri): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            try {
                Result.success(driveClient.readFile(DriveUri.toFileId(uri)))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    override suspend fun writeFile(uri: Uri, data: ByteArray): Boolean =
        withContext(Dispatchers.IO) {
            try {
                driveClient.writeFile(DriveUri.toFileId(uri), data)
                true
            } catch (e: Exception) {
                false
            }
        }

    override suspend fun createFile(parentUri: Uri, fileName: String): Uri? =
        withContext(Dispatchers.IO) {
            try {
                val newFileId = driveClient.createFile(DriveUri.toFileId(parentUri), fileName)
                DriveUri.fromFileId(newFileId)
            } catch (e: Exception) {
                null
            }
        }

    override suspend fun createDirectory(parentUri: Uri, dirName: String): Uri? =
        withContext(Dispatchers.IO) {
            try {
                val newFolderId = driveClient.createFolder(DriveUri.toFileId(parentUri), dirName)
                DriveUri.fromFileId(newFolderId)
            } catch (e: Exception) {
                null
            }
        }

    override suspend fun delete(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        try {
            driveClient.deleteFile(DriveUri.toFileId(uri))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * On success the incoming uri is returned unchanged; only the new name is sent to the client.
     */
    override suspend fun renameFile(uri: Uri, newName: String): Uri? =
        withContext(Dispatchers.IO) {
            try {
                val fileId = DriveUri.toFileId(uri)
                driveClient.renameFile(fileId, newName)
                uri
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Judges by name alone and never reads content; it still throws if the name lookup fails.
     */
    override suspend fun isEncrypted(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        val fileName = getFileName(uri)
        fileName.endsWith(CHI_EXTENSION, ignoreCase = true)
    }

    override suspend fun isActuallyEncrypted(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        val header = driveClient.readFilePartial(DriveUri.toFileId(uri), 4)
        // Anything shorter than 4 bytes or any other header counts as not encrypted. A failed
        // read is no answer: it throws, like the name lookup below.
        header.size >= 4 && String(header, Charsets.US_ASCII) == BF01_HEADER
    }

    override suspend fun getFileName(uri: Uri): String = withContext(Dispatchers.IO) {
        driveClient.getFileName(DriveUri.toFileId(uri))
    }

    /**
     * Returns the extension the file should carry and whether that differs from its current one.
     * This needs two client calls, a name lookup and a header read. Examples: "notes.txt" with a
     * BF01 header gives (".chi", true); "a.chi" without one gives (".txt", true); "a.chi" with one
     * gives (".chi", false).
     */
    override suspend fun checkExtensionMismatch(uri: Uri): Pair<String, Boolean> =
        withContext(Dispatchers.IO) {
            val fileName = getFileName(uri)
            val hasChiExtension = fileName.endsWith(CHI_EXTENSION, ignoreCase = true)
            val actuallyEncrypted = isActuallyEncrypted(uri)

            when {
                actuallyEncrypted && !hasChiExtension -> CHI_EXTENSION to true
                !actuallyEncrypted && hasChiExtension -> TXT_EXTENSION to true
                else ->
                    (if (hasChiExtension) CHI_EXTENSION else TXT_EXTENSION) to false
            }
        }

    /**
     * Replaces everything from the last dot onward, and newExtension must bring its own dot:
     * "a.b.chi" becomes "a.b.txt". Because the test is lastDot > 0, a leading dot is not an
     * extension, so ".chi" becomes ".chi.txt".
     */
    override fun changeExtension(fileName: String, newExtension: String): String {
        val lastDot = fileName.lastIndexOf('.')
        return if (lastDot > 0) {
            val baseName = fileName.substring(0, lastDot)
            "$baseName$newExtension"
        } else {
            "$fileName$newExtension"
        }
    }

    /**
     * Folders are recognised by the Drive folder MIME type, so a folder whose name ends in .chi is
     * never marked encrypted.
     */
    private fun DriveFileInfo.toDirectoryNode(depth: Int): DirectoryNode {
        val isDir = mimeType == MIME_TYPE_FOLDER
        val isEncryptedFile = !isDir && name.endsWith(CHI_EXTENSION, ignoreCase = true)
        return DirectoryNode(
            item = FileItem(
                uri = DriveUri.fromFileId(id),
                name = name,
                isDirectory = isDir,
                isEncrypted = isEncryptedFile,
                lastModified = modifiedTime
            ),
            children = emptyList(),
            depth = depth
        )
    }

    companion object {
        private const val BF01_HEADER = "BF01"
        private const val CHI_EXTENSION = ".chi"
        private const val TXT_EXTENSION = ".txt"
        private const val MIME_TYPE_FOLDER = "application/vnd.google-apps.folder"
    }
}
