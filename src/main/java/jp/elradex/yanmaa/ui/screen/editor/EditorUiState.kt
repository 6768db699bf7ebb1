package jp.elradex.yanmaa.ui.screen.editor

/**
 * Defaults describe an empty, unmodified editor. A null passwordError or errorMessage means no message.
 */
data class EditorUiState(
    val isLoading: Boolean = false,
    val fileName: String = "",
    val content: String = "",
    val isEncrypted: Boolean = false,
    val isModified: Boolean = false,
    val showPasswordDialog: Boolean = false,
    val passwordError: String? = null,
    val errorMessage: String? = null,
    val isSaved: Boolean = false,
)
