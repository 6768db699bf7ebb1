/*
 * Shows and changes the app settings held in SettingsViewModel's uiState: the local root folder,
 * the stored password, the storage mode, and the Google account with its Drive root folder. Two
 * activity launchers feed results back into the view model: the system folder picker into
 * setRootDirectory, and Google sign-in into onGoogleSignInSuccess. The Drive folder is chosen in
 * DriveFolderPicker, which is shown or hidden through a view-model flag. Back, from the system or
 * the arrow, calls onBack.
 */
package jp.elradex.yanmaa.ui.screen.settings

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import jp.elradex.yanmaa.R
import jp.elradex.yanmaa.data.StorageAccessHelper
import jp.elradex.yanmaa.data.repository.StorageMode
import jp.elradex.yanmaa.ui.screen.editor.lambdaArrowBack

/** Root folder, password, storage mode and the Google account with its Drive folder. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, viewModel: SettingsViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Remembered so the helper is built once for this screen's context, not on each recomposition.
    val storageHelper = remember { StorageAccessHelper(context) }
    val directoryPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        // Acts only on RESULT_OK with a returned URI; a cancelled pick changes nothing.
        if (result.resultCode == Activity.RESULT_OK && uri != null) viewModel.setRootDirectory(uri)
    }
    val signIn = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        // task.result is read only after success, since reading it from a failed task throws. A
        // failed or cancelled sign-in is dropped without a message.
        if (task.isSuccessful) viewModel.onGoogleSignInSuccess(task.result)
    }

    // Runs once on entry, because the main screen's password dialog can store a password in
    // PasswordManager while this screen is away.
    LaunchedEffect(Unit) { viewModel.refreshPasswordState() }
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = { IconButton(onClick = onBack, content = lambdaArrowBack) }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Heading(R.string.root_directory)
            // An empty path is shown as the not-set label.
            Text(uiState.rootDirectoryDisplayPath.ifEmpty { stringResource(R.string.not_set) })
            Button(onClick = { directoryPicker.launch(storageHelper.createDirectoryPickerIntent()) }) {
                Text(stringResource(R.string.select_directory))
            }
            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            Heading(R.string.password)
            Text(stringResource(if (uiState.isPasswordSet) R.string.password_is_set else R.string.no_password_set))
            // Disabled when no password is set, since there is nothing to clear.
            OutlinedButton(onClick = { viewModel.clearPassword() }, enabled = uiState.isPasswordSet) {
                Text(stringResource(R.string.clear_password))
            }
            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            Heading(R.string.storage_mode)
            ModeOption(R.string.local_storage, uiState.storageMode == StorageMode.LOCAL, true) {
                viewModel.setStorageMode(StorageMode.LOCAL)
            }
            // Local is always selectable, but Drive only once signed in. A Drive mode that is
            // already chosen still shows as selected after sign-out.
            ModeOption(R.string.google_drive, uiState.storageMode == StorageMode.GOOGLE_DRIVE, uiState.isGoogleSignedIn) {
                viewModel.setStorageMode(StorageMode.GOOGLE_DRIVE)
            }
            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            Heading(R.string.cloud_storage)
            // When signed in, this shows the account, sign-out and the Drive folder choice;
            // otherwise, only the sign-in button.
            if (uiState.isGoogleSignedIn) {
                Text(stringResource(R.string.signed_in_as, uiState.googleAccountEmail))
                OutlinedButton(onClick = { viewModel.signOutFromGoogle() }) { Text(stringResource(R.string.sign_out)) }
                Text(stringResource(R.string.drive_root_folder), Modifier.padding(top = 12.dp))
                Text(uiState.googleDriveRootFolderName.ifEmpty { stringResource(R.string.not_set) })
                Button(onClick = { viewModel.showDriveFolderPicker() }) {
                    Text(stringResource(R.string.select_drive_folder))
                }
            } else {
                Text(stringResource(R.string.sign_in_required))
                // The sign-in intent comes from the same driveClient the folder picker uses, and
                // its result lands in the signIn launcher above.
                Button(onClick = { signIn.launch(viewModel.driveClient.getSignInClient().signInIntent) }) {
                    Text(stringResource(R.string.sign_in_with_google))
                }
            }
        }
    }

    // onSelect receives the shown folder's (id, name). This code closes the picker only on
    // dismiss; whether selecting also closes it is left to the view model.
    if (uiState.showDriveFolderPicker) {
        DriveFolderPicker(
            driveClient = viewModel.driveClient,
            onSelect = viewModel::setDriveRootFolder,
            onDismiss = { viewModel.hideDriveFolderPicker() }
        )
    }
}

/**
 * A section title in titleMedium with a small gap below.
 */
@Composable
private fun Heading(textId: Int) {
    Text(stringResource(textId), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 4.dp))
}

/**
 * The whole row is the click target through selectable. The RadioButton gets onClick = null so it
 * takes no clicks of its own, and a disabled row ignores taps.
 */
@Composable
private fun ModeOption(textId: Int, selected: Boolean, enabled: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.selectable(selected = selected, enabled = enabled, onClick = onSelect).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(stringResource(textId), Modifier.padding(start = 8.dp))
    }
}
