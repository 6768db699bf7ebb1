package jp.elradex.yanmaa.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import jp.elradex.yanmaa.HostRule
import jp.elradex.yanmaa.MainActivity
import jp.elradex.yanmaa.R
import jp.elradex.yanmaa.click
import jp.elradex.yanmaa.clickIcon
import jp.elradex.yanmaa.clickText
import jp.elradex.yanmaa.createFile
import jp.elradex.yanmaa.decrypt
import jp.elradex.yanmaa.encrypt
import jp.elradex.yanmaa.enterPassword
import jp.elradex.yanmaa.text
import jp.elradex.yanmaa.waitForText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2–7 on the main screen, over a real folder behind the documents provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule(order = 0) val host = HostRule {
        write("a.txt", "hello")
        write("b.chi", encrypt("secret note"))
        write("docs/inner.txt", "inside")
        // The png checks that files other than notes are left off the list.
        write("picture.png", "not listed")
        settings.setRootDirectoryUri(treeUri)
    }
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * The path line starts with the temp folder's own name, so it is read at run time.
     */
    private val root get() = host.folder.name

    private fun longPress(name: String) {
        app.waitForText(name)
        app.onNodeWithText(name).performTouchInput { longClick() }
        // waitForIdle lets the long press open its menu before the caller clicks in it.
        app.waitForIdle()
    }

    @Test
    fun browsesFoldersFirstExpandsRefreshesAndGoesToRoot() {
        app.waitForText("a.txt")
        val top = { name: String -> app.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // Compares vertical positions: the folder first, then files by name, a.txt above b.chi.
        assertTrue(top("docs") < top("a.txt") && top("a.txt") < top("b.chi"))
        app.waitForText("picture.png", shown = false)
        app.waitForText("/$root")

        app.click("docs")
        app.waitForText("inner.txt")
        app.waitForText("/$root/docs")
        // A file added on disk is only shown after refresh.
        host.write("docs/later.txt", "x")
        app.clickIcon(R.string.refresh)
        app.waitForText("later.txt")

        app.clickIcon(R.string.root_directory)
        app.waitForText("/$root")
        app.click("docs")
        // Back at the root, a further click on docs must leave inner.txt off the screen.
        app.waitForText("inner.txt", shown = false)
    }

    @Test
    fun showsWhenTheFolderIsEmpty() {
        app.waitForText("a.txt")
        // Empties the folder on disk, outside the app.
        host.folder.listFiles()!!.forEach { it.deleteRecursively() }
        app.clickIcon(R.string.refresh)
        app.waitForText(app.text(R.string.no_files_or_folders))
    }

    @Test
    fun createsAFileWithTxtAddedAndAFolder() {
        app.waitForText("a.txt")
        // The typed name has no extension; the app adds .txt and creates an empty file.
        app.createFile("memo")
        app.waitForText("memo.txt")
        assertEquals(0L, File(host.folder, "memo.txt").length())

        app.clickIcon(R.string.create_new)
        app.clickText(R.string.new_folder)
        app.onNodeWithText(app.text(R.string.folder_name)).performTextInput("notes")
        app.clickText(R.string.create)
        app.waitForText("notes")
        assertTrue(File(host.folder, "notes").isDirectory)
    }

    @Test
    fun deletesAfterConfirmation() {
        longPress("docs")
        // The first Delete is the menu item; the second is the confirm button in the dialog that
        // names the folder.
        app.click(app.text(R.string.delete))
        app.waitForText(app.text(R.string.delete_folder_confirm, "docs"))
        app.click(app.text(R.string.delete))
        app.waitForText("docs", shown = false)
        // docs held inner.txt, so the folder was removed with its contents.
        assertFalse(File(host.folder, "docs").exists())
    }

    @Test
    fun encryptsAfterAskingForThePasswordAndRefusesAnEmptyFile() {
        longPress("a.txt")
        app.clickText(R.string.encrypt)
        app.enterPassword("pw")
        app.waitForText("a.chi")
        // Encrypting replaces the .txt with a .chi of the same base name.
        assertFalse(File(host.folder, "a.txt").exists())
        assertEquals("hello", decrypt(File(host.folder, "a.chi").readBytes()))

        host.write("empty.txt", "")
        app.clickIcon(R.string.refresh)
        longPress("empty.txt")
        app.clickText(R.string.encrypt)
        // An empty file is refused with a message and stays 0 bytes on disk.
        app.waitForText(app.text(R.string.cannot_encrypt_empty_file))
        assertEquals(0L, File(host.folder, "empty.txt").length())
    }

    @Test
    fun decryptLeavesTheFileAloneOnAWrongPasswordAndMakesTxtOnTheRightOne() {
        val encrypted = File(host.folder, "b.chi").readBytes()
        longPress("b.chi")
        app.clickText(R.string.decrypt)
        app.enterPassword("wrong")
        app.waitForText("Decryption failed - wrong password?")
        // A wrong password must leave the encrypted bytes untouched.
        assertArrayEquals(encrypted, File(host.folder, "b.chi").readBytes())
        app.clickText(R.string.ok)

        // Clears the password so the next decrypt asks for it again and enterPassword finds its
        // dialog.
        jp.elradex.yanmaa.domain.PasswordManager.clearPassword()
        longPress("b.chi")
        app.clickText(R.string.decrypt)
        app.enterPassword("pw")
        app.waitForText("b.txt")
        assertEquals("secret note", File(host.folder, "b.txt").readText())
    }

    @Test
    fun mismatchRenamesAndOpensOrCancels() {
        app.waitForText("a.txt")
        host.write("fake.chi", "plain after all")
        // Each extension says the opposite of the content: plain text under .chi, BF01 bytes under
        // .txt.
        host.write("real.txt", encrypt("x"))
        app.clickIcon(R.string.refresh)

        app.click("real.txt")
        app.waitForText(app.text(R.string.extension_mismatch))
        app.clickText(R.string.cancel)
        app.waitForText(app.text(R.string.extension_mismatch), shown = false)
        // Cancel leaves the file under its old name.
        assertTrue(File(host.folder, "real.txt").exists())

        app.click("fake.chi")
        // The message names the file and the extension it will get.
        app.waitForText(app.text(R.string.extension_mismatch_message, "fake.chi", ".txt"))
        app.clickText(R.string.rename_and_proceed)
        app.waitForText("plain after all")
        assertEquals("plain after all", File(host.folder, "fake.txt").readText())
        // Renaming moves the content to fake.txt and leaves no fake.chi.
        assertFalse(File(host.folder, "fake.chi").exists())
    }
}
