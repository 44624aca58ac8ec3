/*
 * Hosts the Compose UI on top of shared objects held by Z4Application: onCreate starts practice
 * audio, ties lifecycle start and stop to the application's UI-visibility flag, and derives dark
 * mode from display settings to style the system bars and theme. Notification prompts arrive
 * through onCreate or onNewIntent and are checked before being handed to the prompts component.
 */
package example.z4

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val runtime = application as Z4Application
        // Prompts are handled only on first creation, not when the activity is recreated with
        // saved state.
        if (savedInstanceState == null) handlePrompt(intent)
        val model = runtime.sessions
        val audio = runtime.audio
        runtime.practiceAudio.start()
        setContent {
            val lifecycleOwner = LocalLifecycleOwner.current
            DisposableEffect(lifecycleOwner, model) {
                val observer = LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_START -> runtime.setUiVisible(this@MainActivity, true)
                        // Also reports whether this stop is part of a configuration change such as
                        // rotation.
                        Lifecycle.Event.ON_STOP -> runtime.setUiVisible(this@MainActivity, false, isChangingConfigurations)
                        else -> Unit
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                // Removing the observer on dispose, or when lifecycleOwner or model changes, stops
                // it from firing for a composition that is gone.
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }
            val displaySettings by runtime.displaySettings.settings.collectAsStateWithLifecycle()
            val systemDark = isSystemInDarkTheme()
            // SYSTEM with a dark device theme gives true; LIGHT and DARK ignore the device
            // setting.
            val dark = when (displaySettings.appearance) {
                Appearance.SYSTEM -> systemDark
                Appearance.LIGHT -> false
                Appearance.DARK -> true
            }
            // Re-applies bar styling whenever dark flips; both scrims are transparent, and the
            // lambda makes the bar icons follow the app's choice rather than the device theme.
            LaunchedEffect(dark) {
                enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { dark },
                    navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { dark },
                )
            }
            Z4Theme(displaySettings) {
                Surface(
                    Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    Z4App(model, audio)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePrompt(intent)
    }

    // Opens a prompt delivered by a notification; the occurrence extra is removed so it is handled once.
    private fun handlePrompt(intent: Intent?) {
        if (intent == null) return
        // Each required extra that is missing or invalid ends handling silently.
        val occurrence = intent.getStringExtra("example.z4.prompts.occurrence") ?: return
        val schedule = intent.getStringExtra("example.z4.prompts.schedule") ?: return
        val date = intent.getStringExtra("example.z4.prompts.date")
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return
        // The -1 default means an absent delivery time fails the positive check.
        val delivery = intent.getLongExtra("example.z4.prompts.delivery", -1L).takeIf { it > 0L }
            ?: return
        // Removing only this extra is enough, because its absence returns early.
        intent.removeExtra("example.z4.prompts.occurrence")
        (application as Z4Application).prompts.open(occurrence, schedule, date, delivery)
    }
}
