package jp.elradex.yanmaa

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import java.time.Duration
import jp.elradex.yanmaa.crypt.CryptManager
import jp.elradex.yanmaa.data.drive.GoogleDriveClient
import jp.elradex.yanmaa.data.repository.FileRepositoryProvider
import jp.elradex.yanmaa.data.repository.SettingsRepository
import jp.elradex.yanmaa.data.repository.StorageMode
import jp.elradex.yanmaa.domain.PasswordManager
import jp.elradex.yanmaa.stubs.DriveServer
import jp.elradex.yanmaa.stubs.LocalDocumentsProvider
import kotlin.io.path.createTempDirectory
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * What the device holds before MainActivity starts (ordered before the compose rule): the documents
 * provider stand-in over a new folder, the Drive replacement, and no password; prepare runs last.
 */
class HostRule(private val prepare: HostRule.() -> Unit = {}) : ExternalResource() {
    val folder: File = createTempDirectory("yanmaa").toFile()
    lateinit var treeUri: Uri
    lateinit var drive: DriveServer
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val settings get() = SettingsRepository(context)

    override fun before() {
        // Lifecycle's view model factory keeps the first Application in a static; each test has its own
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        treeUri = LocalDocumentsProvider.install(folder)
        drive = DriveServer()
        GoogleDriveClient.rootUrl = drive.url
        PasswordManager.clearPassword()
        FileRepositoryProvider.storageMode = StorageMode.LOCAL
        FileRepositoryProvider.googleDriveClient = null
        prepare()
    }

    override fun after() {
        drive.close()
        folder.deleteRecursively()
    }

    fun write(path: String, text: String) = write(path, text.toByteArray())

    fun write(path: String, bytes: ByteArray) = File(folder, path).apply { parentFile?.mkdirs(); writeBytes(bytes) }
}

fun encrypt(text: String, password: String = "pw"): ByteArray =
    CryptManager().apply { setPassword(password) }.encryptData(text.toByteArray(), text.toByteArray().size)!!

fun decrypt(bytes: ByteArray, password: String = "pw"): String? =
    CryptManager().apply { setPassword(password) }.decryptData(bytes)?.let { String(it) }

fun AppRule.text(id: Int, vararg args: Any): String = activity.getString(id, *args)

fun AppRule.waitForText(text: String, shown: Boolean = true, substring: Boolean = false) =
    waitUntil(10_000) {
        // Work posted for later on the main looper (frame callbacks) runs as Robolectric's clock moves
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() == shown
    }

fun AppRule.click(text: String, scroll: Boolean = false) {
    waitForText(text)
    onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    waitForIdle()
}

fun AppRule.clickText(id: Int) = click(text(id))

/** Clicks the icon button described by the string id. */
fun AppRule.clickIcon(id: Int) {
    onNodeWithContentDescription(text(id)).performClick()
    waitForIdle()
}

/** Enters the password in the dialog that asks for it, and confirms. */
fun AppRule.enterPassword(password: String) {
    waitForText(text(R.string.password))
    onNodeWithText(text(R.string.password)).performTextInput(password)
    clickText(R.string.ok)
}

/** Creates a file through the create button and the new-file dialog. */
fun AppRule.createFile(name: String) {
    clickIcon(R.string.create_new)
    clickText(R.string.new_file)
    onNodeWithText(text(R.string.dlg_msg_create_file_hint_display)).performTextInput(name)
    clickText(R.string.btn_yes)
}
