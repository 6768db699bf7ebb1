/*
 * Checks the settings screen: choosing the root folder through the system picker and showing it,
 * and showing and clearing the kept password. HostRule writes a.txt but sets no root, so the app
 * starts on the no-root screen, and it sets the password "pw" in advance.
 */
package jp.elradex.yanmaa.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import jp.elradex.yanmaa.HostRule
import jp.elradex.yanmaa.MainActivity
import jp.elradex.yanmaa.R
import jp.elradex.yanmaa.clickIcon
import jp.elradex.yanmaa.clickText
import jp.elradex.yanmaa.domain.PasswordManager
import jp.elradex.yanmaa.stubs.SystemPickers
import jp.elradex.yanmaa.text
import jp.elradex.yanmaa.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 9 and 10; the storage mode (job 11) needs a Google account and is in DriveTest. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val host = HostRule {
        write("a.txt", "hello")
        PasswordManager.setPassword("pw")
    }
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun chosenRootFolderIsShownAndListed() {
        // With no root set, the main screen offers the way to settings.
        app.clickText(R.string.go_to_settings)
        app.waitForText(app.text(R.string.not_set))
        app.clickText(R.string.select_directory)
        SystemPickers.pickFolder(app.activity, host.treeUri)
        app.waitForText(host.folder.name)
        assertEquals(host.treeUri, host.settings.getRootDirectoryUri())

        app.clickIcon(R.string.back)
        app.waitForText("a.txt")
        // Back on the main screen, the chosen folder is listed with its path.
        app.waitForText("/" + host.folder.name)
    }

    @Test
    fun passwordStatusAndClear() {
        app.clickIcon(R.string.settings)
        // The password set in prepare shows as set.
        app.waitForText(app.text(R.string.password_is_set))
        app.clickText(R.string.clear_password)
        app.waitForText(app.text(R.string.no_password_set))
        // Clearing in the screen clears PasswordManager itself.
        assertFalse(PasswordManager.isPasswordSet())
    }
}
