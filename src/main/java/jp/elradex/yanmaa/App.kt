package jp.elradex.yanmaa

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.colorResource
import jp.elradex.yanmaa.ui.screen.editor.EditorScreen
import jp.elradex.yanmaa.ui.screen.main.MainScreen
import jp.elradex.yanmaa.ui.screen.settings.SettingsScreen

/**
 * The app's root: its Material theme and the three screens. The main screen comes first; the
 * editor (with the URI of the file it opens) and the settings go back to it.
 */
@Composable
fun app() {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.purple_500),
            secondary = colorResource(R.color.purple_700),
            tertiary = colorResource(R.color.teal_700),
        )
    ) {
        var editorUri by rememberSaveable { mutableStateOf<String?>(null) }
        // Each opening gets its own editor view model, so nothing of an earlier file is shown.
        var editorOpenings by rememberSaveable { mutableIntStateOf(0) }
        var showSettings by rememberSaveable { mutableStateOf(false) }
        val uri = editorUri
        when {
            uri != null -> EditorScreen(uri, "editor$editorOpenings", onBack = { editorUri = null })
            showSettings -> SettingsScreen(onBack = { showSettings = false })
            else -> MainScreen(
                onOpenFile = { editorOpenings++; editorUri = it },
                onOpenSettings = { showSettings = true },
            )
        }
    }
}
