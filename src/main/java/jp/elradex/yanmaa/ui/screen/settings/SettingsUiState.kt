/*
 * Holds the settings screen's state as an immutable snapshot; every field has a default, so a bare
 * instance means local storage with nothing configured.
 */
package jp.elradex.yanmaa.ui.screen.settings

import android.net.Uri
import jp.elradex.yanmaa.data.repository.StorageMode

data class SettingsUiState(
    val rootDirectoryUri: Uri? = null,
    val rootDirectoryDisplayPath: String = "",
    val isPasswordSet: Boolean = false,
    val storageMode: StorageMode = StorageMode.LOCAL,
    val isGoogleSignedIn: Boolean = false,
    val googleAccountEmail: String = "",
    val googleDriveRootFolderName: String = "",
    val showDriveFolderPicker: Boolean = false
)
