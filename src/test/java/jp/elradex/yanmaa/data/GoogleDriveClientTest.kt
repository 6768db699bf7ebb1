/*
 * Runs GoogleDriveClient against the local Drive replacement that HostRule points it at; each test
 * adds its own folders and files to the server first, then calls the client or the repository
 * built on it. One test closes the server to see how a failed read surfaces.
 */
package jp.elradex.yanmaa.data

import android.accounts.AccountManager
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import jp.elradex.yanmaa.HostRule
import jp.elradex.yanmaa.data.drive.DriveUri
import jp.elradex.yanmaa.data.drive.GoogleDriveClient
import jp.elradex.yanmaa.data.repository.GoogleDriveFileRepository
import jp.elradex.yanmaa.stubs.DriveServer
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Drive client's rules against the Drive replacement: paging, filtering, ranges, sign-out, lost connection. */
@RunWith(RobolectricTestRunner::class)
class GoogleDriveClientTest {
    @get:Rule val host = HostRule()

    private fun signedInClient() = GoogleDriveClient(host.context).apply {
        getSignInClient()
        val account = GoogleSignIn.getSignedInAccountFromIntent(
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com")
        ).result
        initializeFromAccount(account)
    }

    @Test
    fun listsEveryPageFoldersFirstAndOnlyNotes() {
        val folder = host.drive.add("root", "many", DriveServer.FOLDER)
        // %03d keeps name order equal to number order, so note000.txt sorts first and note119.txt
        // last.
        repeat(120) { host.drive.add(folder.id, "note%03d.txt".format(it)) }
        host.drive.add(folder.id, "sub", DriveServer.FOLDER)
        host.drive.add(folder.id, "photo.jpg")

        val names = signedInClient().listFiles(folder.id).map { it.name }
        // 121 is the 120 notes plus the subfolder; photo.jpg is filtered out.
        assertEquals(121, names.size)
        assertEquals(listOf("sub", "note000.txt"), names.take(2))
        // The last name shows that the listing reached the final one of the 120 notes.
        assertEquals("note119.txt", names.last())
    }

    @Test
    fun readsWholeAndPartialContentAndEmptyFiles() {
        val client = signedInClient()
        val note = host.drive.add("root", "a.chi", content = "BF01 and more".toByteArray())
        val empty = host.drive.add("root", "empty.txt")
        assertEquals("BF01 and more", String(client.readFile(note.id)))
        // A partial read of 4 bytes returns just the BF01 marker.
        assertEquals("BF01", String(client.readFilePartial(note.id, 4)))
        assertEquals(0, client.readFile(empty.id).size)
        // Asking for 4 bytes of an empty file gives 0 bytes, not an error.
        assertEquals(0, client.readFilePartial(empty.id, 4).size)
        // A client never initialised from an account refuses to list.
        assertThrows(IllegalStateException::class.java) { GoogleDriveClient(host.context).listFiles("root") }
    }

    @Test
    fun signingOutEndsDriveAccess() {
        val client = signedInClient()
        client.signOut {}
        assertFalse(client.isAuthenticated)
        assertThrows(IllegalStateException::class.java) { client.listFiles("root") }
    }

    @Test
    fun aHeaderThatCannotBeReadIsNoAnswer() {
        val repository = GoogleDriveFileRepository(signedInClient())
        val note = host.drive.add("root", "a.chi", content = "BF01 and more".toByteArray())
        // With the server closed the header read fails, and isActuallyEncrypted must pass the
        // IOException on instead of answering.
        host.drive.close()
        assertThrows(IOException::class.java) { runBlocking { repository.isActuallyEncrypted(DriveUri.fromFileId(note.id)) } }
    }
}
