/*
 * Shows one note file for editing. The text field is bound to the view model's content, every
 * keystroke goes back through updateContent, and the save action calls saveFile. All screen state
 * comes from EditorViewModel's uiState, and the screen only reacts to it: it loads the file once,
 * turns the one-shot flags (saved, error) into snackbars, and opens a password dialog when the
 * state asks for one. The typed password stays local to that dialog until OK hands it to
 * setPassword.
 */
package jp.elradex.yanmaa.ui.screen.editor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.elradex.yanmaa.R

/**
 * The note editor for the file at uriString; a .chi file is decrypted with the password and saved
 * encrypted. viewModelKey gives each opening its own EditorViewModel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    uriString: String,
    viewModelKey: String,
    onBack: () -> Unit,
    viewModel: EditorViewModel = viewModel(key = viewModelKey),
) {
    // Collected with the lifecycle, so no state is read while the screen is stopped; each new
    // state recomposes the screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Read here in composition because stringResource cannot be called from the effect coroutines
    // below.
    val savedMessage = stringResource(R.string.file_saved)

    // Once per view model: a recreated screen keeps the edits it has
    LaunchedEffect(uriString) { if (uiState.fileName.isEmpty()) viewModel.loadFile(uriString) }
    // Runs each time isSaved changes. Clearing the flag before the snackbar puts it back to false,
    // so the next save can raise it again and run this effect once more.
    LaunchedEffect(uiState.isSaved) {
        if (uiState.isSaved) {
            viewModel.clearSavedFlag()
            snackbarHostState.showSnackbar(savedMessage)
        }
    }
    // Keyed on the message itself. Clearing it to null means the same text from a later failure
    // still counts as a change and is shown again.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let {
            viewModel.clearError()
            snackbarHostState.showSnackbar(it)
        }
    }
    // Takes the system back gesture, so it leaves the editor through onBack just as the arrow
    // does, instead of closing the activity.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(uiState.fileName)
                        // The subtitle is the encrypted or plain label alone, or that label
                        // followed by " · " and the modified label once isModified is set.
                        Text(
                            stringResource(if (uiState.isEncrypted) R.string.encrypted_text else R.string.plain_text) +
                                if (uiState.isModified) " · " + stringResource(R.string.modified) else "",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                },
                navigationIcon = { IconButton(onClick = onBack, content = lambdaArrowBack) },
                actions = { IconButton(onClick = { viewModel.saveFile() }, content = lambdaSave) }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The bar only adds to the layout; the text field below stays usable while loading.
            if (uiState.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            OutlinedTextField(
                value = uiState.content,
                onValueChange = viewModel::updateContent,
                placeholder = { Text(stringResource(R.string.start_typing)) },
                modifier = Modifier.fillMaxSize().padding(8.dp)
            )
        }
    }

    // Shown while showPasswordDialog is set, and the view model decides when it closes. When
    // passwordError is not null, it appears under the field.
    if (uiState.showPasswordDialog) {
        // Remembered only inside this branch, so the typed text is dropped whenever the dialog
        // leaves the screen and starts empty the next time it shows.
        var password by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { viewModel.dismissPasswordDialog() },
            title = { Text(stringResource(R.string.enter_password)) },
            text = {
                Column {
                    Text(stringResource(R.string.file_encrypted_enter_password))
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text(stringResource(R.string.password)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation()
                    )
                    uiState.passwordError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.setPassword(password); password = "" }, enabled = password.isNotEmpty()) {
                    Text(stringResource(R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissPasswordDialog() }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}
