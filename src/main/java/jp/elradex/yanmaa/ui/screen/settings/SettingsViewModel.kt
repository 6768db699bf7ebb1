/*
 * Backs the settings screen by keeping one SettingsUiState flow in step with persisted settings,
 * the password manager and Google Drive sign-in. On creation it loads stored values in a coroutine
 * and tries a silent Drive sign-in, so the flow shows defaults until that finishes. Action methods
 * write to SettingsRepository and, for storage mode and the Drive client, to the shared
 * FileRepositoryProvider before updating the UI state.
 */
package jp.elradex.yanmaa.ui.screen.settings

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import jp.elradex.yanmaa.data.StorageAccessHelper
import jp.elradex.yanmaa.data.drive.GoogleDriveClient
import jp.elradex.yanmaa.data.repository.FileRepositoryProvider
import jp.elradex.yanmaa.data.repository.SettingsRepository
import jp.elradex.yanmaa.data.repository.StorageMode
import jp.elradex.yanmaa.domain.PasswordManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepository = SettingsRepository(application)
    private val storageHelper = StorageAccessHelper(application)
    /**
     * Public, and the same instance that is handed to FileRepositoryProvider once a sign-in
     * succeeds.
     */
    val driveClient = GoogleDriveClient(application)

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        loadSettings()
    }

    /**
     * The work runs in viewModelScope, so it is cancelled if the ViewModel is cleared before it
     * completes.
     */
    private fun loadSettings() {
        viewModelScope.launch {
            val uri = settingsRepository.getRootDirectoryUri()
            val mode = settingsRepository.getStorageMode()
            val driveEmail = settingsRepository.getGoogleAccountEmail() ?: ""
            val driveFolderName = settingsRepository.getGoogleDriveRootFolderName() ?: ""

            // サイレントサインインで Drive 再初期化
            val account = driveClient.trySilentSignIn()
            // A null account means no cached session, so the client is not initialized and the
            // provider's Drive client is left unassigned here.
            val isDriveSignedIn = account != null

            if (isDriveSignedIn) {
                driveClient.initializeFromAccount(account)
                FileRepositoryProvider.googleDriveClient = driveClient
            }

            // StorageMode を復元
            FileRepositoryProvider.storageMode = mode

            // Email prefers the live account and falls back to the stored one, so a saved email
            // stays visible even while isGoogleSignedIn is false.
            _uiState.update {
                it.copy(
                    rootDirectoryUri = uri,
                    rootDirectoryDisplayPath = uri?.let { u ->
                        storageHelper.getDisplayPath(u)
                    } ?: "",
                    isPasswordSet = PasswordManager.isPasswordSet(),
                    storageMode = mode,
                    isGoogleSignedIn = isDriveSignedIn,
                    googleAccountEmail = account?.email ?: driveEmail,
                    googleDriveRootFolderName = driveFolderName
                )
            }
        }
    }

    /**
     * Permission is taken before the URI is saved, and the display path is recomputed from the new
     * URI.
     */
    fun setRootDirectory(uri: Uri) {
        storageHelper.takePersistablePermission(uri)
        settingsRepository.setRootDirectoryUri(uri)
        _uiState.update {
            it.copy(
                rootDirectoryUri = uri,
                rootDirectoryDisplayPath = storageHelper.getDisplayPath(uri)
            )
        }
    }

    /**
     * Sets the flag to false directly instead of re-reading PasswordManager.
     */
    fun clearPassword() {
        PasswordManager.clearPassword()
        _uiState.update {
            it.copy(isPasswordSet = false)
        }
    }

    /**
     * Re-reads PasswordManager, for when the password may have changed outside this ViewModel.
     */
    fun refreshPasswordState() {
        _uiState.update {
            it.copy(isPasswordSet = PasswordManager.isPasswordSet())
        }
    }

    /**
     * Keeps the persisted setting, the provider used for file access and the UI state together;
     * skipping one would leave them disagreeing.
     */
    fun setStorageMode(mode: StorageMode) {
        settingsRepository.setStorageMode(mode)
        FileRepositoryProvider.storageMode = mode
        _uiState.update { it.copy(storageMode = mode) }
    }

    /**
     * A missing account email is stored and shown as an empty string; the Drive root folder is
     * left unchanged.
     */
    fun onGoogleSignInSuccess(account: GoogleSignInAccount) {
        driveClient.initializeFromAccount(account)
        FileRepositoryProvider.googleDriveClient = driveClient
        val email = account.email ?: ""
        settingsRepository.setGoogleAccountEmail(email)
        _uiState.update {
            it.copy(
                isGoogleSignedIn = true,
                googleAccountEmail = email
            )
        }
    }

    fun signOutFromGoogle() {
        // Cleanup runs in the sign-out callback, so stored Drive data and UI flags change only
        // after driveClient calls back.
        driveClient.signOut {
            settingsRepository.setGoogleAccountEmail(null)
            settingsRepository.setGoogleDriveRootFolderId(null)
            settingsRepository.setGoogleDriveRootFolderName(null)
            FileRepositoryProvider.googleDriveClient = null
            // Drive モードだった場合はローカルに戻す
            if (_uiState.value.storageMode == StorageMode.GOOGLE_DRIVE) {
                setStorageMode(StorageMode.LOCAL)
            }
            _uiState.update {
                it.copy(
                    isGoogleSignedIn = false,
                    googleAccountEmail = "",
                    googleDriveRootFolderName = ""
                )
            }
        }
    }

    fun showDriveFolderPicker() {
        _uiState.update { it.copy(showDriveFolderPicker = true) }
    }

    fun hideDriveFolderPicker() {
        _uiState.update { it.copy(showDriveFolderPicker = false) }
    }

    /**
     * Both id and name are persisted, but only the name goes into UI state; choosing a folder also
     * closes the picker.
     */
    fun setDriveRootFolder(folderId: String, folderName: String) {
        settingsRepository.setGoogleDriveRootFolderId(folderId)
        settingsRepository.setGoogleDriveRootFolderName(folderName)
        _uiState.update {
            it.copy(
                googleDriveRootFolderName = folderName,
                showDriveFolderPicker = false
            )
        }
    }
}
