/*
 * Keeps display preferences in the private "display" SharedPreferences file and publishes them as
 * a StateFlow. At construction it reads each stored value, falling back to defaults. Each setter
 * first writes to prefs and then replaces the flow value with a copy.
 */
package example.z4

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Device-local display preferences in a dedicated SharedPreferences file. Reduced motion starts
 * from the OS animator scale; the in-app override wins once set.
 */
class DisplaySettingsStore(context: Context) {

    private val prefs = context.getSharedPreferences("display", Context.MODE_PRIVATE)
    /**
     * Read once, with 1f used when the setting is missing. Only an exact 0 counts as motion off,
     * so a 0.5 scale gives false.
     */
    private val systemMotionOff =
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) == 0f

    /**
     * A stored name that is not an enum constant makes valueOf throw, and runCatching turns that
     * into SYSTEM. reduceMotion follows the system value until KEY_MOTION is written.
     */
    private val current = MutableStateFlow(
        DisplaySettings(
            appearance = runCatching {
                Appearance.valueOf(prefs.getString(KEY_APPEARANCE, null) ?: Appearance.SYSTEM.name)
            }.getOrDefault(Appearance.SYSTEM),
            reduceMotion = prefs.getBoolean(KEY_MOTION, systemMotionOff),
            breathVibration = prefs.getBoolean(KEY_VIBRATION, false),
            breathTone = prefs.getBoolean(KEY_TONE, false),
        ),
    )
    val settings: StateFlow<DisplaySettings> = current.asStateFlow()

    fun setAppearance(value: Appearance) {
        prefs.edit { putString(KEY_APPEARANCE, value.name) }
        current.value = current.value.copy(appearance = value)
    }

    fun setReduceMotion(value: Boolean) {
        prefs.edit { putBoolean(KEY_MOTION, value) }
        current.value = current.value.copy(reduceMotion = value)
    }

    /**
     * Both cues are written in one edit block, so they are stored together.
     */
    fun setBreathCues(vibration: Boolean, tone: Boolean) {
        prefs.edit {
            putBoolean(KEY_VIBRATION, vibration)
            putBoolean(KEY_TONE, tone)
        }
        current.value = current.value.copy(breathVibration = vibration, breathTone = tone)
    }

    private companion object {
        const val KEY_APPEARANCE = "appearance"
        const val KEY_MOTION = "reduce_motion"
        const val KEY_VIBRATION = "breath_vibration"
        const val KEY_TONE = "breath_tone"
    }
}
