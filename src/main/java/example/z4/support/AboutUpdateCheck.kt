/*
 * Runs the About screen's update check and publishes one outcome into Compose state.
 */
package example.z4.support

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the latest published build on IO and compares its versionCode with
 * [code]; any failure becomes a [UpdateCheck.Failed] with a redacted message.
 */
internal suspend fun runAboutUpdateCheck(
    code: Long,
    checkState: MutableState<UpdateCheck>,
) {
    val result =
        try {
            val latest = withContext(Dispatchers.IO) { Diagnostics.latest() }
            // Only a strictly greater versionCode counts: latest 43 against code 42 is Available,
            // while 42 against 42 is Current.
            if (latest.versionCode > code) UpdateCheck.Available(latest) else UpdateCheck.Current
        } catch (e: Exception) {
            UpdateCheck.Failed(Diagnostics.redact(e.message ?: e.javaClass.simpleName))
        }
    // The state is written once, after the try, whichever branch produced the result.
    checkState.value = result
}
