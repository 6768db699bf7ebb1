/*
 * Browses the chosen root folder as a tree and runs the file actions on it. Its state comes in two
 * kinds. What MainViewModel publishes in uiState covers the tree, path, loading, menus, the
 * extension-mismatch dialog and errors. Dialog flags remembered here cover the new file, new
 * folder, delete target and password target. Opening, encrypting and decrypting go through the
 * view model's check methods first. Once no mismatch dialog is showing, an effect reads the
 * pending action and either opens the file, runs the crypto call, or asks for a password when
 * PasswordManager holds none.
 */
package jp.elradex.yanmaa.ui.screen.main

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.elradex.yanmaa.R
import jp.elradex.yanmaa.data.model.DirectoryNode
import jp.elradex.yanmaa.data.model.FileItem
import jp.elradex.yanmaa.domain.PasswordManager
import jp.elradex.yanmaa.ui.component.CreateFileDialog
import jp.elradex.yanmaa.ui.screen.main.components.ComposableSingletons
import jp.elradex.yanmaa.ui.screen.main.components.DirectoryTree
import kotlinx.coroutines.launch

/**
 * The folder browser: the tree of the root folder, the current path, and the file actions.
 * A file to open is handed to onOpenFile as its URI string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    onOpenFile: (String) -> Unit,
    onOpenSettings: () -> Unit,
    viewModel: MainViewModel = viewModel(),
) {
    // Collected only while the lifecycle is at least started; every dialog below reads this state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Tied to this composition: a createFile started from the new-file dialog is cancelled if the
    // main screen leaves composition, as it does when the editor opens.
    val scope = rememberCoroutineScope()
    // These use plain remember, not rememberSaveable, so these dialogs close on a configuration
    // change, while those driven by uiState live on with the view model.
    var showNewFileDialog by remember { mutableStateOf(false) }
    var showNewFolderDialog by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<FileItem?>(null) }
    // The file and action waiting for a password to be entered
    var passwordFor by remember { mutableStateOf<Pair<FileItem, PendingAction>?>(null) }

    // The settings may have changed the root while this screen was away
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the result returned at the end is disposed and the effect set up
    // again when the owner changes, and disposed when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to a lifecycle that is already resumed replays the events up to
        // ON_RESUME. So the root check runs each time this screen comes back from the editor or
        // settings, as well as when the app itself resumes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.checkAndRefreshIfRootChanged()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }

    // An action the view model cleared for (no mismatch, or the file was renamed) goes on here
    LaunchedEffect(uiState.pendingAction, uiState.showExtensionMismatchDialog) {
        // The file is read from mismatchFile for every action, even when no mismatch was found. It
        // is not a key, so its value is taken when the effect starts.
        val file = uiState.mismatchFile
        // Waits while the mismatch dialog still needs an answer; the effect runs again when either
        // key changes.
        if (uiState.showExtensionMismatchDialog || file == null) return@LaunchedEffect
        when (uiState.pendingAction) {
            // Hands the URI string to the caller, which opens the editor.
            PendingAction.OPEN -> onOpenFile(file.uri.toString())
            // With no stored password, the action is parked in passwordFor and finished by the
            // password dialog further down.
            PendingAction.ENCRYPT ->
                if (PasswordManager.isPasswordSet()) viewModel.encryptFile(file)
                else passwordFor = file to PendingAction.ENCRYPT
            PendingAction.DECRYPT ->
                if (PasswordManager.isPasswordSet()) viewModel.decryptFile(file)
                else passwordFor = file to PendingAction.DECRYPT
            PendingAction.NONE -> return@LaunchedEffect
        }
        // Every handled or parked action ends here; only NONE returns before this call.
        viewModel.clearPendingAction()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = { viewModel.refreshCurrentDirectory() }) {
                        Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.refresh))
                    }
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.settings))
                    }
                }
            )
        },
        floatingActionButton = {
            val parentUri = uiState.currentParentUri ?: uiState.rootUri
            if (uiState.hasRootDirectory && parentUri != null) {
                // The parent falls back to rootUri when no current parent is set, so the button
                // shows as soon as a root exists.
                FloatingActionButton(onClick = { viewModel.showCreateMenu(parentUri) }) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.create_new))
                }
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Without a root, only the prompt to open settings is shown; return@Column ends the
            // column's content before the path row and the tree.
            if (!uiState.hasRootDirectory) {
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(stringResource(R.string.no_root_directory))
                    Button(onClick = onOpenSettings, modifier = Modifier.padding(top = 16.dp)) {
                        Text(stringResource(R.string.go_to_settings))
                    }
                }
                return@Column
            }
            // Kept to one line: a long path is cut with an ellipsis instead of pushing the home
            // button out.
            Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    uiState.currentParentPath,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                IconButton(onClick = { viewModel.navigateToRoot() }) {
                    Icon(Icons.Filled.Home, contentDescription = stringResource(R.string.root_directory))
                }
            }
            if (uiState.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The empty text is held back while loading, so an empty list during a load shows only
            // the progress bar.
            if (uiState.rootNodes.isEmpty() && !uiState.isLoading) {
                Text(stringResource(R.string.no_files_or_folders), Modifier.padding(24.dp))
            } else {
                // The tree reports a clicked file by URI. findItem maps it back to its FileItem,
                // and a URI not found in rootNodes does nothing.
                DirectoryTree(
                    nodes = uiState.rootNodes,
                    expandedFolders = uiState.expandedFolders,
                    onFolderToggle = viewModel::toggleFolder,
                    onFileClick = { uri -> findItem(uiState.rootNodes, uri)?.let(viewModel::checkAndOpenFile) },
                    onFileLongClick = viewModel::showContextMenu
                )
            }
        }
    }

    // Each choice hides the menu before raising its own local dialog flag, so the menu does not
    // stay open under the new dialog.
    if (uiState.showCreateMenu) {
        AlertDialog(
            onDismissRequest = { viewModel.hideCreateMenu() },
            title = { Text(stringResource(R.string.create_new)) },
            text = {
                Column {
                    TextButton(onClick = { viewModel.hideCreateMenu(); showNewFileDialog = true }) {
                        Text(stringResource(R.string.new_file))
                    }
                    TextButton(onClick = { viewModel.hideCreateMenu(); showNewFolderDialog = true }) {
                        Text(stringResource(R.string.new_folder))
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { viewModel.hideCreateMenu() }, content = ComposableSingletons.cancelButtonContent)
            }
        )
    }

    // Only currentParentUri is used here, not the rootUri fallback the button uses. When it is
    // null, confirming just closes the dialog.
    if (showNewFileDialog) {
        CreateFileDialog(
            onConfirm = { name ->
                showNewFileDialog = false
                uiState.currentParentUri?.let { parent -> scope.launch { viewModel.createFile(name, parent) } }
            },
            onDismiss = { showNewFileDialog = false }
        )
    }

    // Only the name goes to createFolder; where the folder is made is left to the view model.
    if (showNewFolderDialog) {
        NameDialog(
            title = stringResource(R.string.new_folder),
            label = stringResource(R.string.folder_name),
            confirmText = stringResource(R.string.create),
            onConfirm = { name -> showNewFolderDialog = false; viewModel.createFolder(name) },
            onDismiss = { showNewFolderDialog = false }
        )
    }

    // Copied to a local val so the null check can smart-cast, which the uiState delegate does not
    // allow.
    val menuFile = uiState.contextMenuFile
    if (uiState.showContextMenu && menuFile != null) {
        AlertDialog(
            onDismissRequest = { viewModel.hideContextMenu() },
            title = { Text(menuFile.name) },
            text = {
                Column {
                    // Encrypted files offer decrypt, other files offer encrypt, and folders offer
                    // only delete.
                    if (!menuFile.isDirectory && menuFile.isEncrypted) {
                        TextButton(
                            onClick = { viewModel.hideContextMenu(); viewModel.checkBeforeDecrypt(menuFile) },
                            content = ComposableSingletons.decryptButtonContent
                        )
                    } else if (!menuFile.isDirectory) {
                        TextButton(
                            onClick = { viewModel.hideContextMenu(); viewModel.checkBeforeEncrypt(menuFile) },
                            content = ComposableSingletons.encryptButtonContent
                        )
                    }
                    TextButton(
                        onClick = { viewModel.hideContextMenu(); deleteTarget = menuFile },
                        content = ComposableSingletons.deleteButtonContent
                    )
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { viewModel.hideContextMenu() }, content = ComposableSingletons.menuCancelButtonContent)
            }
        )
    }

    // Confirming clears the target before deleteItem, so the dialog closes at once whatever the
    // delete does.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = {
                Text(stringResource(if (target.isDirectory) R.string.delete_folder else R.string.delete_file))
            },
            text = {
                Text(
                    stringResource(
                        if (target.isDirectory) R.string.delete_folder_confirm else R.string.delete_file_confirm,
                        target.name
                    )
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { deleteTarget = null; viewModel.deleteItem(target) },
                    content = ComposableSingletons.confirmDeleteButtonContent
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }, content = ComposableSingletons.cancelButtonContent)
            }
        )
    }

    val mismatchFile = uiState.mismatchFile
    // Both answers go through the view model. When the dialog flag turns false, the pending-action
    // effect above runs again with whatever pendingAction then holds.
    if (uiState.showExtensionMismatchDialog && mismatchFile != null) {
        AlertDialog(
            onDismissRequest = { viewModel.cancelMismatchDialog() },
            title = { Text(stringResource(R.string.extension_mismatch)) },
            text = {
                Text(stringResource(R.string.extension_mismatch_message, mismatchFile.name, uiState.expectedExtension))
            },
            confirmButton = {
                TextButton(onClick = { viewModel.fixExtensionAndProceed() }) {
                    Text(stringResource(R.string.rename_and_proceed))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.cancelMismatchDialog() }, content = ComposableSingletons.cancelButtonContent)
            }
        )
    }

    // Destructured into the parked file and action. Confirming clears passwordFor first, so the
    // dialog closes before the work starts.
    passwordFor?.let { (file, action) ->
        NameDialog(
            title = stringResource(R.string.enter_password),
            label = stringResource(R.string.password),
            confirmText = stringResource(R.string.ok),
            isPassword = true,
            onConfirm = { password ->
                passwordFor = null
                if (action == PendingAction.ENCRYPT) {
                    // For encryption, the entered password is stored in PasswordManager before
                    // encryptFile, which takes no password argument. For decryption, the password
                    // is passed straight to decryptFile and nothing here stores it.
                    PasswordManager.setPassword(password)
                    viewModel.encryptFile(file)
                } else {
                    viewModel.decryptFile(file, password)
                }
            },
            onDismiss = { passwordFor = null }
        )
    }

    // Any non-null errorMessage shows this dialog; clearError, called by a tap outside or by OK,
    // hides it.
    uiState.errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { viewModel.clearError() },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { viewModel.clearError() }) { Text(stringResource(R.string.ok)) }
            }
        )
    }
}

/** A dialog asking for one line of text: a folder name or a password. */
@Composable
private fun NameDialog(
    title: String,
    label: String,
    confirmText: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    isPassword: Boolean = false,
) {
    // Starts empty each time the dialog enters composition. Confirm stays disabled for blank text,
    // so "   " cannot be confirmed, but any other text reaches onConfirm untrimmed.
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(label) },
                singleLine = true,
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = if (isPassword) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text) }, enabled = text.isNotBlank()) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletons.cancelButtonContent)
        }
    )
}

/**
 * Searches depth-first, checking each node before its children, and returns the first item whose
 * URI matches, or null when none does.
 */
private fun findItem(nodes: List<DirectoryNode>, uri: Uri): FileItem? {
    for (node in nodes) {
        if (node.item.uri == uri) return node.item
        findItem(node.children, uri)?.let { return it }
    }
    return null
}
