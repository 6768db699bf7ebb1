package jp.elradex.yanmaa.domain

import jp.elradex.yanmaa.crypt.CryptManager

/**
 * パスワード管理サービス
 * CryptManagerをカプセル化し、パスワードの設定・クリアを管理
 */
object PasswordManager {
    /**
     * Null means no password is set. This is process-wide state shared by every caller.
     */
    private var cryptManager: CryptManager? = null

    /**
     * パスワードが設定されているかどうかを確認
     */
    fun isPasswordSet(): Boolean = cryptManager?.isPasswordSet == true

    /**
     * パスワードを設定
     * @param password 設定するパスワード
     * @return 成功した場合はtrue
     */
    fun setPassword(password: String): Boolean {
        // An existing instance is reused, so setting the password again goes to the same manager.
        if (cryptManager == null) {
            cryptManager = CryptManager()
        }
        return cryptManager?.setPassword(password) == true
    }

    /**
     * パスワードをクリア
     */
    fun clearPassword() {
        // Resets before dropping the reference so the old manager is not left holding the
        // password.
        cryptManager?.resetPassword()
        cryptManager = null
    }

    /**
     * CryptManagerを取得（暗号化操作用）
     * @return 設定済みのCryptManager、未設定の場合はnull
     */
    fun getCryptManager(): CryptManager? = cryptManager

    /**
     * データを暗号化
     * @param data 暗号化するデータ
     * @return 暗号化後のデータ
     */
    fun encryptData(data: ByteArray): ByteArray? {
        // Returns null when no password is set.
        val manager = cryptManager ?: return null
        return manager.encryptData(data, data.size)
    }

    /**
     * データを復号
     * @param data 暗号化されたデータ
     * @return 復号後のデータ
     */
    fun decryptData(data: ByteArray): ByteArray? {
        val manager = cryptManager ?: return null
        return manager.decryptData(data)
    }
}
