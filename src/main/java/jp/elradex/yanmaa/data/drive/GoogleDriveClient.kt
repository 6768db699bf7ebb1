/*
 * Wraps Google Sign-In and the Drive v3 REST client so callers can authenticate and then list,
 * read, write, create, rename and delete Drive items by file ID. A signed-in account, from the
 * sign-in client or from trySilentSignIn, is passed to initializeFromAccount, which builds the
 * Drive service kept in driveService. Every file operation reads that shared field and throws when
 * it is null, and signOut clears it. Each operation issues blocking execute() requests, and the
 * companion's rootUrl is read only when the service is built.
 */
package jp.elradex.yanmaa.data.drive

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.HttpResponseException
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File as DriveFile
import java.io.ByteArrayOutputStream
import java.util.Collections

/**
 * Google Drive API クライアント
 *
 * Google Sign-In + Drive REST API v3 を使用してDriveの
 * 認証・ファイル操作を提供する。
 */
class GoogleDriveClient(private val context: Context) {

    /**
     * Null before initializeFromAccount and after signOut; every file operation checks it first,
     * so callers must initialize before any Drive call.
     */
    private var driveService: Drive? = null

    /**
     * This is true from initializeFromAccount until signOut. No token validity is checked here.
     */
    val isAuthenticated: Boolean get() = driveService != null

    /**
     * Google Sign-Inクライアントを取得
     */
    fun getSignInClient(): GoogleSignInClient {
        // Requests the same full drive scope string that initializeFromAccount gives the
        // credential, so the granted access matches what requests will ask tokens for.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope("https://www.googleapis.com/auth/drive"))
            .build()
        return GoogleSignIn.getClient(context, gso)
    }

    /**
     * サインイン済みアカウントからDriveサービスを初期化
     */
    fun initializeFromAccount(account: GoogleSignInAccount) {
        val credential = GoogleAccountCredential.usingOAuth2(
            context, Collections.singleton("https://www.googleapis.com/auth/drive")
        )
        // Binds the credential to the signed-in Android account, so requests made through the
        // service carry that account's OAuth tokens.
        credential.selectedAccount = account.account

        // rootUrl is read only here, so changing it later affects only services built by a later
        // call.
        driveService = Drive.Builder(
            NetHttpTransport(),
            GsonFactory.getDefaultInstance(),
            credential
        ).setRootUrl(rootUrl).setApplicationName("YanmaA").build()
    }

    /**
     * Silent sign-inを試行
     * @return サインイン済みアカウント、またはnull
     */
    fun trySilentSignIn(): GoogleSignInAccount? {
        // Returns the locally cached last account without contacting the server, so a revoked
        // grant is not detected at this point.
        return GoogleSignIn.getLastSignedInAccount(context)
    }

    /**
     * サインアウト
     */
    fun signOut(onComplete: () -> Unit) {
        // Cleared before the asynchronous sign-out finishes, so isAuthenticated reads false at
        // once, even while onComplete is still pending.
        driveService = null
        // addOnCompleteListener fires on success or failure, so onComplete runs either way.
        getSignInClient().signOut().addOnCompleteListener { onComplete() }
    }

    /**
     * フォルダ内のファイルを一覧取得
     * .chi / .txt ファイルとフォルダのみ返す
     */
    fun listFiles(folderId: String): List<DriveFileInfo> {
        // Every Drive operation throws IllegalStateException until initializeFromAccount has built
        // the service, and again after signOut.
        val service = driveService ?: throw IllegalStateException("Not authenticated")
        val result = mutableListOf<DriveFileInfo>()
        var pageToken: String? = null

        do {
            // Restricts results to direct, untrashed children, and "folder,name" sorts folders
            // ahead of files, each group by name.
            val request = service.files().list()
                .setQ("'$folderId' in parents and trashed = false")
                .setFields("nextPageToken, files(id, name, mimeType, modifiedTime)")
                .setPageSize(100)
                .setOrderBy("folder,name")

            // The first request carries no token. Each later request uses the previous response's
            // token, so 250 children come back as pages of 100, 100 and 50.
            if (pageToken != null) {
                request.setPageToken(pageToken)
            }

            val response = request.execute()
            response.files?.forEach { file ->
                val isFolder = file.mimeType == MIME_TYPE_FOLDER
                // The extension match ignores case, so "Notes.TXT" is kept, while an item with a
                // null name is dropped unless it is a folder.
                val hasSupportedExt = file.name?.let {
                    it.endsWith(CHI_EXTENSION, ignoreCase = true) ||
                    it.endsWith(TXT_EXTENSION, ignoreCase = true)
                } ?: false

                if (isFolder || hasSupportedExt) {
                    // A missing name or MIME type becomes "", and a missing modified time becomes
                    // 0 epoch milliseconds.
                    result.add(
                        DriveFileInfo(
                            id = file.id,
                            name = file.name ?: "",
                            mimeType = file.mimeType ?: "",
                            modifiedTime = file.modifiedTime?.value ?: 0
                        )
                    )
                }
            }
            pageToken = response.nextPageToken
        } while (pageToken != null)

        return result
    }

    /**
     * ファイルの内容をバイト配列として取得
     */
    fun readFile(fileId: String): ByteArray {
        val service = driveService ?: throw IllegalStateException("Not authenticated")
        // Fetches only the size first, so a file whose size is 0 or missing returns an empty array
        // without a media download.
        val fileMeta = service.files().get(fileId).setFields("size").execute()
        val size = fileMeta.getSize() ?: 0L
        if (size == 0L) return byteArrayOf()
        val outputStream = ByteArrayOutputStream()
        // A second request downloads the full content into memory.
        service.files().get(fileId).executeMediaAndDownloadTo(outputStream)
        return outputStream.toByteArray()
    }

    /**
     * ファイルにデータを上書き
     */
    fun writeFile(fileId: String, data: ByteArray) {
        val service = driveService ?: throw IllegalStateException("Not authenticated")
        val content = ByteArrayContent("application/octet-stream", data)
        // Null metadata replaces only the content and leaves the name and parents as they were.
        service.files().update(fileId, null, content).execute()
    }

    /**
     * 新規ファイルを作成
     * @return 作成されたファイルのID
     */
    fun createFile(parentId: String, name: String, data: ByteArray = byteArrayOf()): String {
        val service = driveService ?: throw IllegalStateException("Not authenticated")
        // The new file has the given name under a single parent, and its content is always
        // labelled as octet-stream, whatever the extension.
        val metadata = DriveFile().apply {
            this.name = name
            parents = listOf(parentId)
        }
        val content = ByteArrayContent("application/octet-stream", data)
        // With the default empty data this creates a zero-byte file, and setFields("id") limits
        // the response to the new ID.
        val created = service.files().create(metadata, content)
            .setFields("id")
            .execute()
        return created.id
    }

    /**
     * フォルダを作成
     * @return 作成されたフォルダのID
     */
    fun createFolder(parentId: String, name: String): String {
        val service = driveService ?: throw IllegalStateException("Not authenticated")
        val metadata = DriveFile().apply {
            this.name = name
            // This is the same constant listFiles compares against, so folders created here show
            // up as folders there.
            mimeType = MIME_TYPE_FOLDER
            parents = listOf(parentId)
        }
        val created = service.files().create(metadata)
            .setFields("id")
            .execute()
        return created.id
    }

    /**
     * ファイルを削除
     */
    fun deleteFile(fileId: String) {
        val service = driveService ?: throw IllegalStateException("Not authenticated")
        // Drive v3 deletes the item permanently rather than moving it to the trash.
        service.files().delete(fileId).execute()
    }

    /**
     * ファイル名を変更
     */
    fun renameFile(fileId: String, newName: String) {
        val service = driveService ?: throw IllegalStateException("Not authenticated")
        val metadata = DriveFile().apply { name = newName }
        // Only the name is set in the metadata, so content and parents stay unchanged.
        service.files().update(fileId, metadata).execute()
    }

    /**
     * ファイル名を取得
     */
    fun getFileName(fileId: String): String {
        val service = driveService ?: throw IllegalStateException("Not authenticated")
        val file = service.files().get(fileId).setFields("name").execute()
        return file.name ?: ""
    }

    /**
     * ファイルの先頭部分を取得（Range ダウンロード）
     * @param fileId      対象ファイルのID
     * @param bytesToRead 読み取るバイト数
     * @return 取得できたバイト列（ファイルがバイト数より短い場合はファイルサイズ分）
     */
    fun readFilePartial(fileId: String, bytesToRead: Int): ByteArray {
        val service = driveService ?: throw IllegalStateException("Not authenticated")
        // A 416 response becomes an empty array, and every other HTTP error is rethrown to the
        // caller.
        return try {
            val outputStream = ByteArrayOutputStream()
            val getRequest = service.files().get(fileId)
            // Direct download sends one plain request, so the Range header applies; bytesToRead 4
            // sends "bytes=0-3".
            getRequest.mediaHttpDownloader.isDirectDownloadEnabled = true
            getRequest.requestHeaders.setRange("bytes=0-${bytesToRead - 1}")
            getRequest.executeMediaAndDownloadTo(outputStream)
            outputStream.toByteArray()
        } catch (e: HttpResponseException) {
            // 416 Range Not Satisfiable: 空ファイルまたはRangeが範囲外の場合
            if (e.statusCode == 416) byteArrayOf() else throw e
        }
    }

    companion object {
        /** Drive's root URL; a run or test on this machine points it at its own server. */
        var rootUrl: String = Drive.DEFAULT_ROOT_URL

        const val MIME_TYPE_FOLDER = "application/vnd.google-apps.folder"
        private const val CHI_EXTENSION = ".chi"
        private const val TXT_EXTENSION = ".txt"
    }
}
