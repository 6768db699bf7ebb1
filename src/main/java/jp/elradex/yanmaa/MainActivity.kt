/*
 * Hosts the Compose UI: on creation it turns on edge-to-edge drawing, then sets app() as the
 * screen content.
 */
package jp.elradex.yanmaa

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
			app()
        }
    }
}
