// Stand-in for the system's folder picker and Google account chooser, which Robolectric lacks: the run or a
// test answers the intent that the app started last, as the user's pick there would.
package jp.elradex.yanmaa.stubs

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.robolectric.Shadows.shadowOf

object SystemPickers {
    /** The folder picker's answer: the tree URI, with the grants the picker gives. */
    fun pickFolder(activity: Activity, treeUri: Uri) = answer(
        activity, Intent.ACTION_OPEN_DOCUMENT_TREE,
        Intent().setData(treeUri).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
    )

    /** The account chooser's answer to the sign-in intent: the chosen account's name. */
    fun chooseAccount(activity: Activity, email: String) = answer(
        activity, "com.google.android.gms.auth.GOOGLE_SIGN_IN",
        Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
    )

    private fun answer(activity: Activity, action: String, result: Intent) {
        val started = shadowOf(activity).nextStartedActivityForResult
            ?: throw IllegalStateException("The app started no activity for a result")
        check(started.intent.action == action) { "The app started ${started.intent.action}, not $action" }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    }
}
