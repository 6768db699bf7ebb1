package jp.elradex.yanmaa.data.model

import android.net.Uri

// ファイルを表すデータクラス
data class FileItem(
    val uri: Uri,
    val name: String,
    val isDirectory: Boolean,
    val isEncrypted: Boolean,
    val lastModified: Long
)
