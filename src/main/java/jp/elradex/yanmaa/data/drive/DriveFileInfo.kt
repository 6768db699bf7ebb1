package jp.elradex.yanmaa.data.drive

/**
 * Google Drive上のファイル/フォルダ情報を表すデータクラス
 */
data class DriveFileInfo(
    /** Google DriveファイルID */
    val id: String,

    /** ファイル名 */
    val name: String,

    /** MIMEタイプ */
    val mimeType: String,

    /** 最終更新日時（エポックミリ秒） */
    val modifiedTime: Long
)
