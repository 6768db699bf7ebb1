/*
 * With no root folder chosen, the main screen shows its no-root message; its button opens settings
 * with the folder choice, and the back icon returns to the message. HostRule (order 0) sets up the
 * device before MainActivity starts.
 */
package jp.elradex.yanmaa

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun mainScreenFirstThenSettingsAndBack() {
        app.waitForText(app.text(R.string.no_root_directory))
        app.clickText(R.string.go_to_settings)
        app.waitForText(app.text(R.string.select_directory))
        app.clickIcon(R.string.back)
        app.waitForText(app.text(R.string.no_root_directory))
    }
}
