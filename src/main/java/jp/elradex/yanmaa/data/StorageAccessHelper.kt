/*
 * Wraps the Android Storage Access Framework so the app can work with a user-chosen folder of .chi
 * and .txt files. The usual path is to launch the picker intent, persist the returned tree URI's
 * grant, and then list that tree, either all at once or one level at a time. Listings become
 * DirectoryNode values with FileItem entries, where .chi marks an item as encrypted. Reads,
 * writes, creation, deletion and renaming work on the URIs from those listings. A check of the
 * first four bytes flags files whose extension does not match their content, and changeExtension
 * builds the corrected name. The only shared state is the Context.
 */
package jp.elradex.yanmaa.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import jp.elradex.yanmaa.data.model.DirectoryNode
import jp.elradex.yanmaa.data.model.FileItem

/**
 * SAF (Storage Access Framework) でファイルを読み書きするためのヘルパー。
 */
class StorageAccessHelper(private val context: Context) {

    /** ディレクトリピッカーのIntentを生成 */
    fun createDirectoryPickerIntent(): Intent {
        // The persistable flag is what lets takePersistablePermission keep access after the app
        // restarts; read and write are both requested because this class also writes files.
        return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
    }

    /** 永続的なURI権限を取得 */
    fun takePersistablePermission(uri: Uri) {
        // Persists read and write access for a URI returned by the picker; the content resolver
        // throws a SecurityException if that grant was not given.
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    }

    /** 選択されたツリーURIの表示用パスを取得 */
    fun getDisplayPath(uri: Uri): String {
        val documentFile = DocumentFile.fromTreeUri(context, uri)
        // Falls back from the provider's display name to the URI's last path segment, then to
        // "Unknown", so the result is never null.
        return documentFile?.name ?: uri.lastPathSegment ?: "Unknown"
    }

    /** ディレクトリツリーを再帰的に構築 */
    fun buildDirectoryTree(rootUri: Uri): List<DirectoryNode> {
        // If no DocumentFile can be made for the URI, the caller gets an empty tree rather than an
        // error.
        val documentFile = DocumentFile.fromTreeUri(context, rootUri)
            ?: return emptyList()
        // Walks the whole subtree eagerly, so the cost grows with every nested entry;
        // listDirectoryShallow is the one-level alternative.
        return listDirectoryContents(documentFile, depth = 0)
    }

    /**
     * ディレクトリを1階層だけ展開する（サブディレクトリの中身は取得しない）。
     * @param uri ファイルまたはツリーURI
     * @param depth ツリーの深さ
     */
    fun listDirectoryShallow(uri: Uri, depth: Int = 0): List<DirectoryNode> {
        // Tree URIs from the picker and plain document URIs need different DocumentFile factories,
        // so the URI kind is checked first.
        val documentFile = if (DocumentsContract.isTreeUri(uri)) {
            DocumentFile.fromTreeUri(context, uri)
        } else {
            DocumentFile.fromSingleUri(context, uri)
        } ?: return emptyList()
        return listDirectoryContentsShallow(documentFile, depth)
    }

    private fun listDirectoryContentsShallow(
        directory: DocumentFile,
        depth: Int
    ): List<DirectoryNode> {
        val nodes = mutableListOf<DirectoryNode>()

        // Directories sort first because false orders before true, then entries sort by lowercased
        // name; for example B.txt, a.chi and folder x come out as x, a.chi, B.txt. Entries with no
        // name are skipped.
        directory.listFiles().sortedWith(
            compareBy<DocumentFile> { !it.isDirectory }
                .thenBy { it.name?.lowercase() }
        ).forEach { file ->
            val fileName = file.name ?: return@forEach

            // A directory gets no children here; to expand it, call this again with its URI and
            // the next depth.
            if (file.isDirectory) {
                nodes.add(
                    DirectoryNode(
                        item = FileItem(
                            uri = file.uri,
                            name = fileName,
                            isDirectory = true,
                            isEncrypted = false,
                            lastModified = file.lastModified()
                        ),
                        children = emptyList(), // サブディレクトリは遅延読み込み
                        depth = depth
                    )
                )
            } else if (fileName.endsWith(CHI_EXTENSION, ignoreCase = true)) {
                // The encrypted flag comes from the extension alone; the file's header is not read
                // here.
                nodes.add(
                    DirectoryNode(
                        item = FileItem(
                            uri = file.uri,
                            name = fileName,
                            isDirectory = false,
                            isEncrypted = true,
                            lastModified = file.lastModified()
                        ),
                        children = emptyList(),
                        depth = depth
                    )
                )
            } else if (fileName.endsWith(TXT_EXTENSION, ignoreCase = true)) {
                // Files with any other extension are left out of the listing.
                nodes.add(
                    DirectoryNode(
                        item = FileItem(
                            uri = file.uri,
                            name = fileName,
                            isDirectory = false,
                            isEncrypted = false,
                            lastModified = file.lastModified()
                        ),
                        children = emptyList(),
                        depth = depth
                    )
                )
            }
        }

        // An empty directory or an unreadable one gives an empty list.
        return nodes
    }

    /** 再帰的にディレクトリ内のCHI/TXTファイルを探索 */
    private fun listDirectoryContents(
        directory: DocumentFile,
        depth: Int
    ): List<DirectoryNode> {
        val nodes = mutableListOf<DirectoryNode>()

        directory.listFiles().sortedWith(
            compareBy<DocumentFile> { !it.isDirectory }
                .thenBy { it.name?.lowercase() }
        ).forEach { file ->
            val fileName = file.name ?: return@forEach

            if (file.isDirectory) {
                // Recurses before the node is built, so children carry depth plus one; there is no
                // depth limit.
                val children = listDirectoryContents(file, depth + 1)
                nodes.add(
                    DirectoryNode(
                        item = FileItem(
                            uri = file.uri,
                            name = fileName,
                            isDirectory = true,
                            isEncrypted = false,
                            lastModified = file.lastModified()
                        ),
                        children = children,
                        depth = depth
                    )
                )
            } else if (fileName.endsWith(CHI_EXTENSION, ignoreCase = true)) {
                nodes.add(
                    DirectoryNode(
                        item = FileItem(
                            uri = file.uri,
                            name = fileName,
                            isDirectory = false,
                            isEncrypted = true,
                            lastModified = file.lastModified()
                        ),
                        children = emptyList(),
                        depth = depth
                    )
                )
            } else if (fileName.endsWith(TXT_EXTENSION, ignoreCase = true)) {
                nodes.add(
                    DirectoryNode(
                        item = FileItem(
                            uri = file.uri,
                            name = fileName,
                            isDirectory = false,
                            isEncrypted = false,
                            lastModified = file.lastModified()
                        ),
                        children = emptyList(),
                        depth = depth
                    )
                )
            }
        }

        return nodes
    }

    /** ファイルのマジックヘッダーが "BF01" かチェック */
    fun isEncryptedFile(uri: Uri): Boolean {
        return try {
            // A null stream gives false, and use closes the stream after the header is read.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val buffer = ByteArray(HEADER_SIZE)
                // One read can return fewer than four bytes even for a longer file, or -1 at end
                // of file; both give false.
                val bytesRead = stream.read(buffer)
                // The four bytes are decoded as ASCII and compared exactly, so case matters.
                bytesRead >= HEADER_SIZE && String(buffer, Charsets.US_ASCII) == BF01_HEADER
            } ?: false
        } catch (e: Exception) {
            // Any error counts as not encrypted, so an unreadable file looks the same as a plain
            // one.
            false
        }
    }

    /** ファイルをバイト配列として読み込む（失敗時は例外を含む失敗結果を返す） */
    fun readFile(uri: Uri): Result<ByteArray> {
        return try {
            // A null stream becomes a failure with a message, so callers only need to handle the
            // Result.
            val stream = context.contentResolver.openInputStream(uri)
                ?: return Result.failure(Exception("Cannot open file: permission denied or file not found"))
            // The whole file is loaded into memory.
            val bytes = stream.use { it.readBytes() }
            Result.success(bytes)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** バイト配列をファイルに書き込む */
    fun writeFile(uri: Uri, data: ByteArray): Boolean {
        return try {
            // Mode "wt" truncates first, so writing shorter data leaves none of the old content at
            // the end.
            context.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
                stream.write(data)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 新しいファイルを作成 */
    fun createFile(parentUri: Uri, fileName: String): Uri? {
        return try {
            // Tree URIs go through DocumentFile; other URIs are passed straight to
            // DocumentsContract.
            if (DocumentsContract.isTreeUri(parentUri)) {
                val parentDoc = DocumentFile.fromTreeUri(context, parentUri)
                    ?: return null
                // Uses a generic binary MIME type so the provider keeps the given name and does
                // not pick an extension from the type.
                val newFile = parentDoc.createFile("application/octet-stream", fileName)
                newFile?.uri
            } else {
                // ツリーURIでない場合はDocumentsContractで直接作成
                DocumentsContract.createDocument(
                    context.contentResolver,
                    parentUri,
                    "application/octet-stream",
                    fileName
                )
            }
        } catch (e: Exception) {
            // Any provider error gives null.
            null
        }
    }

    /** フォルダ作成 */
    fun createDirectory(parentUri: Uri, dirName: String): Uri? {
        return try {
            if (DocumentsContract.isTreeUri(parentUri)) {
                val parentDoc = DocumentFile.fromTreeUri(context, parentUri)
                    ?: return null
                parentDoc.createDirectory(dirName)?.uri
            } else {
                // Uses the directory MIME type, which makes createDocument create a folder.
                DocumentsContract.createDocument(
                    context.contentResolver,
                    parentUri,
                    DocumentsContract.Document.MIME_TYPE_DIR,
                    dirName
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /** 削除 */
    fun delete(uri: Uri): Boolean {
        return try {
            // If deleteDocument throws, deletion is retried through DocumentFile, and false is
            // returned if that also fails.
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        } catch (e: Exception) {
            // 失敗した場合はDocumentFileでの削除を試す
            DocumentFile.fromSingleUri(context, uri)?.delete() ?: false
        }
    }

    /** リネーム */
    fun renameFile(uri: Uri, newName: String): Uri? {
        return try {
            // The provider may return a new URI after renaming; callers should use that URI from
            // then on.
            DocumentsContract.renameDocument(context.contentResolver, uri, newName)
        } catch (e: Exception) {
            null
        }
    }

    /** ファイル名を取得 */
    fun getFileName(uri: Uri): String {
        val file = DocumentFile.fromSingleUri(context, uri)
        // Same fallback chain as getDisplayPath, but for a single document URI.
        return file?.name ?: uri.lastPathSegment ?: "Unknown"
    }

    /** ファイルヘッダーを確認して実際に暗号化されているかチェック */
    fun isActuallyEncrypted(uri: Uri): Boolean {
        // Same check as isEncryptedFile.
        return isEncryptedFile(uri)
    }

    /** 拡張子の偽装を検出 */
    fun checkExtensionMismatch(uri: Uri): Pair<String, Boolean> {
        // The name check and the header check are independent, so both can be true, for example
        // for a file named a.chi that really is encrypted.
        val name = getFileName(uri)
        val hasChiExt = name.endsWith(CHI_EXTENSION, ignoreCase = true)
        val hasTxtExt = name.endsWith(TXT_EXTENSION, ignoreCase = true)
        val isEnc = isEncryptedFile(uri)

        // Returns the extension the file should have and whether it differs. For example,
        // notes.chi without the header gives (".txt", true), memo.txt with the header gives
        // (".chi", true), and any other name gives ("", false).
        return when {
            // 拡張子は .chi だが実際は平文
            hasChiExt && !isEnc -> Pair(TXT_EXTENSION, true)
            // 拡張子は .txt だが実際は暗号化
            hasTxtExt && isEnc -> Pair(CHI_EXTENSION, true)
            else -> Pair("", false) // 一致
        }
    }

    /** 拡張子を変更したファイル名を生成 */
    fun changeExtension(fileName: String, newExtension: String): String {
        // dropLast(4) strips exactly the length of either known extension. For example, memo.TXT
        // with ".chi" becomes memo.chi, while memo with no known extension becomes memo.chi.
        val base = when {
            fileName.endsWith(CHI_EXTENSION, ignoreCase = true) ->
                fileName.dropLast(4)
            fileName.endsWith(TXT_EXTENSION, ignoreCase = true) ->
                fileName.dropLast(4)
            else -> fileName
        }
        return base + newExtension
    }

    /**
     * HEADER_SIZE must stay equal to the length of BF01_HEADER, or the header comparison can never
     * succeed.
     */
    companion object {
        private const val BF01_HEADER = "BF01"
        private const val CHI_EXTENSION = ".chi"
        private const val HEADER_SIZE = 4
        private const val TXT_EXTENSION = ".txt"
    }
}
