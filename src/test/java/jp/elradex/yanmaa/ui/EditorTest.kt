/*
 * Opens files from the main screen into the editor, asking for the password for b.chi, then edits,
 * saves and checks the bytes on disk. HostRule writes one plain and one encrypted note and sets
 * the root before MainActivity starts.
 */
package jp.elradex.yanmaa.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import jp.elradex.yanmaa.HostRule
import jp.elradex.yanmaa.MainActivity
import jp.elradex.yanmaa.R
import jp.elradex.yanmaa.click
import jp.elradex.yanmaa.clickIcon
import jp.elradex.yanmaa.decrypt
import jp.elradex.yanmaa.encrypt
import jp.elradex.yanmaa.enterPassword
import jp.elradex.yanmaa.text
import jp.elradex.yanmaa.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: open, decrypt, edit and save from the main screen. */
@RunWith(RobolectricTestRunner::class)
class EditorTest {
    @get:Rule(order = 0) val host = HostRule {
        write("a.txt", "plain words")
        // encrypt uses its default password "pw", which the tests type.
        write("b.chi", encrypt("secret note"))
        settings.setRootDirectoryUri(treeUri)
    }
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * Replaces the editor text, waits for the modified marker, then saves and waits for the saved
     * snackbar.
     */
    private fun editAndSave(old: String, new: String) {
        app.waitForText(old)
        app.onNodeWithText(old).performTextReplacement(new)
        // Matched as a substring, so the marker may sit inside a longer text.
        app.waitForText(app.text(R.string.modified), substring = true)
        // The snackbar's own time would run out within one idle wait: the test's clock moves by frames
        app.mainClock.autoAdvance = false
        app.clickIcon(R.string.save)
        // Steps the clock one frame per check so the snackbar is seen before it times out.
        app.waitUntil(10_000) {
            app.mainClock.advanceTimeByFrame()
            app.onAllNodesWithText(app.text(R.string.file_saved)).fetchSemanticsNodes().isNotEmpty()
        }
        // Later waits need the clock to run on its own again.
        app.mainClock.autoAdvance = true
    }

    @Test
    fun opensAChiWithThePasswordAndSavesItEncrypted() {
        app.click("b.chi")
        app.waitForText(app.text(R.string.file_encrypted_enter_password))
        app.enterPassword("pw")
        app.waitForText(app.text(R.string.encrypted_text))
        editAndSave("secret note", "new secret")
        // The saved .chi still decrypts with "pw", so the edit was stored encrypted.
        assertEquals("new secret", decrypt(File(host.folder, "b.chi").readBytes()))

        app.clickIcon(R.string.back)
        app.click("a.txt")
        editAndSave("plain words", "plain edit")
        // A .txt is saved as plain text.
        assertEquals("plain edit", File(host.folder, "a.txt").readText())
    }

    @Test
    fun asksAgainAfterAWrongPassword() {
        app.click("b.chi")
        app.enterPassword("wrong")
        // The error text is matched as written, not through a string resource.
        app.waitForText("Wrong password")
        // The note stays hidden until the right password is given.
        app.waitForText("secret note", shown = false)
        app.enterPassword("pw")
        app.waitForText("secret note")
    }
}
