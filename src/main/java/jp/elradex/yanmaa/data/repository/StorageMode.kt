package jp.elradex.yanmaa.data.repository

/**
 * ストレージモード
 */
enum class StorageMode {
    /**
     * Stored as the strings in SettingsRepository. A new constant needs a mapping in both
     * functions there.
     */
    LOCAL,       // ローカルストレージ
    GOOGLE_DRIVE // Google Drive
}
