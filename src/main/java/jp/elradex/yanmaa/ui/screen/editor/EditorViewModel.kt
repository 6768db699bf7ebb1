/*
 * Holds the state of a text editor screen: it reads a file through the repository, shows its bytes
 * as UTF-8 text, and writes the edited text back. A file whose name ends in ".chi" is treated as
 * encrypted, and its bytes go through PasswordManager for decryption on load and encryption on
 * save. When no password is stored, or decryption fails, the state asks the screen to show a
 * password dialog. loadFile must run first, because it stores the Uri and raw bytes that saveFile
 * and setPassword rely on. Every screen change goes through the single state flow via update.
 */
package jp.elradex.yanmaa.ui.screen.editor

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import jp.elradex.yanmaa.data.repository.FileRepository
import jp.elradex.yanmaa.data.repository.FileRepositoryProvider
import jp.elradex.yanmaa.domain.PasswordManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Editor screen ViewModel
 */
class EditorViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The getter runs on each access, so the repository is fetched from the provider every time it
     * is used rather than kept in a field.
     */
    private val fileRepository: FileRepository
        get() = FileRepositoryProvider.getRepository(getApplication())

    private val _uiState = MutableStateFlow(EditorUiState())
    val uiState: StateFlow<EditorUiState> = _uiState.asStateFlow()

    private var fileUri: Uri? = null
    /**
     * The bytes exactly as read from disk, kept so that setPassword can retry decryption after the
     * user enters a password.
     */
    private var originalData: ByteArray? = null

    /**
     * Load file
     */
    fun loadFile(uriString: String) {
        val uri = Uri.parse(uriString)
        fileUri = uri

        _uiState.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            try {
                val fileName = fileRepository.getFileName(uri).orEmpty()
                // The check ignores case, so "notes.CHI" counts as encrypted. A null name becomes
                // an empty string and is therefore treated as plain text.
                val isEncrypted = fileName.endsWith(".chi", ignoreCase = true)

                val readResult = fileRepository.readFile(uri)
                readResult.onSuccess { data ->
                    originalData = data

                    _uiState.update {
                        it.copy(isLoading = false, fileName = fileName, isEncrypted = isEncrypted)
                    }

                    if (isEncrypted) {
                        if (PasswordManager.isPasswordSet()) {
                            tryDecrypt(data)
                        } else {
                            _uiState.update {
                                it.copy(showPasswordDialog = true)
                            }
                        }
                    } else {
                        _uiState.update {
                            // Decoding with String(bytes, charset) replaces malformed UTF-8
                            // sequences instead of throwing.
                            it.copy(content = String(data, Charsets.UTF_8))
                        }
                    }
                }.onFailure { exception ->
                    _uiState.update {
                        it.copy(isLoading = false, errorMessage = "Failed to read file: ${exception.message}")
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = e.message ?: "Failed to load file")
                }
            }
        }
    }

    /**
     * Set password and decrypt
     */
    fun setPassword(password: String) {
        PasswordManager.setPassword(password)
        _uiState.update { it.copy(showPasswordDialog = false, passwordError = null) }
        // If no file has been read yet, the password is still stored but nothing is decrypted.
        originalData?.let { tryDecrypt(it) }
    }

    /**
     * Decrypt file
     */
    private fun tryDecrypt(data: ByteArray) {
        // A null result is the only failure signal used here, and it is treated as a wrong
        // password.
        val decryptedData = PasswordManager.decryptData(data)

        if (decryptedData != null) {
            val content = String(decryptedData, Charsets.UTF_8)
            _uiState.update {
                it.copy(content = content, passwordError = null)
            }
        } else {
            // Decryption failed — wrong password
            PasswordManager.clearPassword()
            // Reopens the dialog with an error message while leaving the content unchanged.
            _uiState.update {
                it.copy(
                    showPasswordDialog = true,
                    passwordError = "Wrong password"
                )
            }
        }
    }

    /**
     * Update content
     */
    fun updateContent(newContent: String) {
        // Any edit marks the text as modified, even if it ends up identical to the loaded text.
        _uiState.update { it.copy(content = newContent, isModified = true) }
    }

    /**
     * Save file
     */
    fun saveFile() {
        // Does nothing if loadFile has not set a Uri.
        val uri = fileUri ?: return
        // Content and flag are read before the coroutine starts, so edits made during the save do
        // not change what gets written.
        val content = _uiState.value.content
        val isEncrypted = _uiState.value.isEncrypted

        _uiState.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            try {
                val contentBytes = content.toByteArray(Charsets.UTF_8)
                // Whether to encrypt follows the flag set at load time, not the file's current
                // name.
                val dataToSave = if (isEncrypted) {
                    val encryptedBytes = if (PasswordManager.isPasswordSet()) {
                        PasswordManager.encryptData(contentBytes)
                    } else {
                        null
                    }
                    // A missing password and a null result from encryptData both end here with the
                    // same message, and nothing is written.
                    if (encryptedBytes == null) {
                        _uiState.update { it.copy(isLoading = false, errorMessage = "Failed to save file") }
                        return@launch
                    }
                    encryptedBytes
                } else {
                    contentBytes
                }

                val written = fileRepository.writeFile(uri, dataToSave)
                if (written) {
                    // isSaved acts as a one-time signal that clearSavedFlag resets once the screen
                    // has reacted.
                    _uiState.update { it.copy(isLoading = false, isModified = false, isSaved = true) }
                } else {
                    _uiState.update { it.copy(isLoading = false, errorMessage = "Failed to save file") }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: "Failed to save file") }
            }
        }
    }

    fun dismissPasswordDialog() {
        // Only hides the dialog. An encrypted file's content stays empty until setPassword
        // decrypts it.
        _uiState.update { it.copy(showPasswordDialog = false) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun clearSavedFlag() {
        _uiState.update { it.copy(isSaved = false) }
    }
}
