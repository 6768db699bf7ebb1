/*
 * Persists a handful of app settings in one private SharedPreferences file and serves them back
 * through getters. The root directory URI and the storage mode are also mirrored in StateFlows,
 * which are seeded from the stored values at construction. Their setters write the preference
 * first, then push the new value so collectors see it. The Google Drive folder ID, folder name and
 * account email have no flow, so their setters only persist and callers must re-read them through
 * the getters.
 */
package jp.elradex.yanmaa.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 設定値の永続化を管理するRepository
 *
 * SharedPreferencesを使用して設定値を永続化し、
 * StateFlowとして状態を公開する。
 */
class SettingsRepository(context: Context) {

    /**
     * Preference keys; changing one of these strings leaves values already saved under the old key
     * unread.
     */
    companion object {
        private const val PREFS_NAME = "yanma_settings"
        private const val KEY_ROOT_DIRECTORY_URI = "root_directory_uri"
        private const val KEY_STORAGE_MODE = "storage_mode"
        private const val KEY_GOOGLE_DRIVE_ROOT_FOLDER_ID = "google_drive_root_folder_id"
        private const val KEY_GOOGLE_DRIVE_ROOT_FOLDER_NAME = "google_drive_root_folder_name"
        private const val KEY_GOOGLE_ACCOUNT_EMAIL = "google_account_email"
    }

    /**
     * Declared before the flow fields because their initializers read it during construction;
     * moving it below them would touch an uninitialized property.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * ルートディレクトリURI
     */
    private val _rootDirectoryUri = MutableStateFlow(getRootDirectoryUri())
    val rootDirectoryUri: StateFlow<Uri?> = _rootDirectoryUri.asStateFlow()

    fun getRootDirectoryUri(): Uri? {
        val uriString = prefs.getString(KEY_ROOT_DIRECTORY_URI, null)
        return uriString?.let { Uri.parse(it) }
    }

    /**
     * A null URI removes the key rather than storing a placeholder, so getRootDirectoryUri and
     * hasRootDirectory return null and false afterwards. Editor.apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    fun setRootDirectoryUri(uri: Uri?) {
        prefs.edit().apply {
            if (uri != null) {
                putString(KEY_ROOT_DIRECTORY_URI, uri.toString())
            } else {
                remove(KEY_ROOT_DIRECTORY_URI)
            }
            apply()
        }
        _rootDirectoryUri.value = uri
    }

    /**
     * Reads the preferences, not the flow; the two agree because setRootDirectoryUri updates both
     * together.
     */
    fun hasRootDirectory(): Boolean {
        return getRootDirectoryUri() != null
    }

    /**
     * ストレージモード
     */
    private val _storageMode = MutableStateFlow(getStorageMode())
    val storageMode: StateFlow<StorageMode> = _storageMode.asStateFlow()

    /**
     * A missing key defaults to "local", and any stored text other than "google_drive" also maps
     * to LOCAL.
     */
    fun getStorageMode(): StorageMode {
        val value = prefs.getString(KEY_STORAGE_MODE, "local")
        return when (value) {
            "google_drive" -> StorageMode.GOOGLE_DRIVE
            else -> StorageMode.LOCAL
        }
    }

    /**
     * The exhaustive when keeps the stored strings in step with the parsing in getStorageMode.
     */
    fun setStorageMode(mode: StorageMode) {
        prefs.edit()
            .putString(
                KEY_STORAGE_MODE,
                when (mode) {
                    StorageMode.LOCAL -> "local"
                    StorageMode.GOOGLE_DRIVE -> "google_drive"
                }
            )
            .apply()
        _storageMode.value = mode
    }

    /**
     * Google Driveのルートフォルダ
     */
    fun getGoogleDriveRootFolderId(): String? {
        return prefs.getString(KEY_GOOGLE_DRIVE_ROOT_FOLDER_ID, null)
    }

    fun setGoogleDriveRootFolderId(folderId: String?) {
        prefs.edit().apply {
            if (folderId != null) {
                putString(KEY_GOOGLE_DRIVE_ROOT_FOLDER_ID, folderId)
            } else {
                remove(KEY_GOOGLE_DRIVE_ROOT_FOLDER_ID)
            }
            apply()
        }
    }

    fun getGoogleDriveRootFolderName(): String? {
        return prefs.getString(KEY_GOOGLE_DRIVE_ROOT_FOLDER_NAME, null)
    }

    fun setGoogleDriveRootFolderName(name: String?) {
        prefs.edit().apply {
            if (name != null) {
                putString(KEY_GOOGLE_DRIVE_ROOT_FOLDER_NAME, name)
            } else {
                remove(KEY_GOOGLE_DRIVE_ROOT_FOLDER_NAME)
            }
            apply()
        }
    }

    /**
     * Google Driveアカウントメールアドレス
     */
    fun getGoogleAccountEmail(): String? {
        return prefs.getString(KEY_GOOGLE_ACCOUNT_EMAIL, null)
    }

    fun setGoogleAccountEmail(email: String?) {
        prefs.edit().apply {
            if (email != null) {
                putString(KEY_GOOGLE_ACCOUNT_EMAIL, email)
            } else {
                remove(KEY_GOOGLE_ACCOUNT_EMAIL)
            }
            apply()
        }
    }
}
