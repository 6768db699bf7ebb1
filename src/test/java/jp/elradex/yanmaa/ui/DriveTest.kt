/*
 * Drives MainActivity through Google sign-in, the Drive folder picker and file work on Drive, with
 * Drive answered by the local replacement. HostRule's prepare fills the server with Notes, Sub,
 * n.txt and empty.txt. For tests whose names start with inDriveMode it also signs in and stores
 * Drive mode on Notes before the activity starts; the other tests start in local mode and sign in
 * through the settings screen.
 */
package jp.elradex.yanmaa.ui

import android.accounts.AccountManager
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import jp.elradex.yanmaa.HostRule
import jp.elradex.yanmaa.MainActivity
import jp.elradex.yanmaa.R
import jp.elradex.yanmaa.click
import jp.elradex.yanmaa.clickIcon
import jp.elradex.yanmaa.clickText
import jp.elradex.yanmaa.createFile
import jp.elradex.yanmaa.data.repository.StorageMode
import jp.elradex.yanmaa.decrypt
import jp.elradex.yanmaa.enterPassword
import jp.elradex.yanmaa.stubs.DriveServer
import jp.elradex.yanmaa.stubs.SystemPickers
import jp.elradex.yanmaa.text
import jp.elradex.yanmaa.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 11–14: the Google account, the Drive folder picker, and the main jobs on Drive files. */
@RunWith(RobolectricTestRunner::class)
class DriveTest {
    private lateinit var notes: DriveServer.Entry
    private lateinit var sub: DriveServer.Entry

    /**
     * Runs inside HostRule.before, so notes and sub are set before any test body reads them.
     */
    @get:Rule(order = 0) val host = HostRule {
        notes = drive.add("root", "Notes", DriveServer.FOLDER)
        sub = drive.add(notes.id, "Sub", DriveServer.FOLDER)
        drive.add(notes.id, "n.txt", content = "drive text".toByteArray())
        drive.add(notes.id, "empty.txt")
        // signedIn reads the test name, which is why testName has order -1 and is applied before
        // this rule.
        if (signedIn) {
            // Same order as the client test: getClient first, then the account from an intent
            // holding only the name.
            GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN)
            GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL))
            settings.setGoogleDriveRootFolderId(notes.id)
            settings.setGoogleDriveRootFolderName(notes.name)
            settings.setStorageMode(StorageMode.GOOGLE_DRIVE)
        }
    }
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private val signedIn get() = testName.methodName.startsWith("inDriveMode")
    @get:Rule(order = -1) val testName = org.junit.rules.TestName()

    private fun signIn() {
        app.clickIcon(R.string.settings)
        // Scrolling is asked for because the sign-in button can lie below the visible part of the
        // settings list.
        app.click(app.text(R.string.sign_in_with_google), scroll = true)
        // SystemPickers answers the account chooser that the click opened.
        SystemPickers.chooseAccount(app.activity, EMAIL)
        app.waitForText(app.text(R.string.signed_in_as, EMAIL))
    }

    /**
     * single fails the test if no file, or more than one, has that name in Notes.
     */
    private fun content(name: String) = host.drive.children(notes.id).single { it.name == name }.content

    @Test
    fun signInSwitchToDriveKeepTheModeAndSignOutToLocal() {
        signIn()
        app.click(app.text(R.string.google_drive), scroll = true)
        assertEquals(StorageMode.GOOGLE_DRIVE, host.settings.getStorageMode())
        // Recreating the activity shows the mode is read back from settings, not kept by the old
        // screen.
        app.activityRule.scenario.recreate()
        app.onNodeWithText(app.text(R.string.google_drive)).assertIsSelected()

        // Signing out must also turn the stored mode back to LOCAL.
        app.click(app.text(R.string.sign_out), scroll = true)
        app.waitForText(app.text(R.string.sign_in_with_google))
        assertEquals(StorageMode.LOCAL, host.settings.getStorageMode())
        app.onNodeWithText(app.text(R.string.local_storage)).assertIsSelected()
    }

    @Test
    fun picksADriveFolder() {
        signIn()
        app.click(app.text(R.string.select_drive_folder), scroll = true)
        app.click("Notes")
        app.click("Sub")
        // Sub has no children, so the picker shows its empty message.
        app.waitForText(app.text(R.string.no_subfolders))
        app.clickText(R.string.select_this_folder)
        // After the choice, settings shows the chosen folder's name.
        app.waitForText("Sub")
        assertEquals(sub.id, host.settings.getGoogleDriveRootFolderId())
    }

    @Test
    fun inDriveModeListsCreatesEditsEncryptsAndOpensAnEmptyFile() {
        // The path line comes from the root folder name stored in prepare.
        app.waitForText("/Notes")
        app.waitForText("n.txt")

        app.createFile("made")
        app.waitForText("made.txt")
        // The new file exists on the server and is empty.
        assertEquals(0, content("made.txt").size)

        app.click("n.txt")
        app.waitForText("drive text")
        app.onNodeWithText("drive text").performTextReplacement("edited on drive")
        app.clickIcon(R.string.save)
        // Polls the server until the saved text arrives there.
        app.waitUntil(10_000) { String(content("n.txt")) == "edited on drive" }
        app.clickIcon(R.string.back)

        app.waitForText("n.txt")
        app.onNodeWithText("n.txt").performTouchInput { longClick() }
        app.clickText(R.string.encrypt)
        app.enterPassword("pw")
        // Encrypting replaces n.txt with n.chi in Notes.
        app.waitForText("n.chi")
        assertEquals("edited on drive", decrypt(content("n.chi")))

        app.click("empty.txt")
        // An empty Drive file still opens, as plain text with the typing prompt.
        app.waitForText(app.text(R.string.start_typing))
        app.waitForText(app.text(R.string.plain_text))
    }

    @Test
    fun inDriveModeALostConnectionIsToldWhenAFileIsOpened() {
        app.waitForText("n.txt")
        // The server closes after the list has loaded, so only the file read fails.
        host.drive.close()
        app.click("n.txt")
        // The OK button belongs to the error dialog; the editor's typing prompt must not appear.
        app.waitForText(app.text(R.string.ok))
        app.waitForText(app.text(R.string.start_typing), shown = false)
    }

    private companion object {
        /**
         * Used both in prepare and in signIn, so the signed-in label matches the account.
         */
        const val EMAIL = "user@example.com"
    }
}
