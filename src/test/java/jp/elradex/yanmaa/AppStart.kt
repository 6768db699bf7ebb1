package jp.elradex.yanmaa

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import jp.elradex.yanmaa.data.drive.GoogleDriveClient
import jp.elradex.yanmaa.data.repository.SettingsRepository
import jp.elradex.yanmaa.stubs.DriveServer
import jp.elradex.yanmaa.stubs.LocalDocumentsProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, Robolectric (README): `mvn -B test -Dtest=AppStart`. The Drive
 * replacement runs on 127.0.0.1 and the device's documents provider stands in over a folder; with
 * -Dyanmaa.folder=DIR that folder is the root already chosen, as after a pick in the settings.
 * MainActivity is created, and its screen is written to target/yanmaa-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val chosen = System.getProperty("yanmaa.folder")
        val treeUri = LocalDocumentsProvider.install(File(chosen ?: "target/run-folder").apply { mkdirs() })
        if (chosen != null) SettingsRepository(RuntimeEnvironment.getApplication()).setRootDirectoryUri(treeUri)
        DriveServer().use { drive ->
            GoogleDriveClient.rootUrl = drive.url
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/yanmaa-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Wrote target/yanmaa-start.png (${view.width}x${view.height})")
        }
    }
}
