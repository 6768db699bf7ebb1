package jp.elradex.yanmaa.data.drive

import android.net.Uri

/**
 * gdrive:// URIのパース・生成ユーティリティ
 */
object DriveUri {
    private const val SCHEME = "gdrive"

    /**
     * drive file IDからgdrive:// URIを生成
     */
    fun fromFileId(fileId: String): Uri {
        return Uri.parse("$SCHEME://$fileId")
    }

    /**
     * gdrive:// URIからdrive file IDを抽出
     */
    fun toFileId(uri: Uri): String {
        // The file ID is stored in the authority part, so a URI without one yields an empty
        // string.
        return uri.authority ?: uri.host ?: ""
    }

    /**
     * gdrive:// スキームかどうか判定
     */
    fun isDriveUri(uri: Uri): Boolean {
        return uri.scheme == SCHEME
    }
}
