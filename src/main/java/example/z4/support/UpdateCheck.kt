/*
 * Models the update check as a closed set of states for exhaustive matching.
 */
package example.z4.support

/**
 * States of the About screen's update check; a failure carries a message
 * passed through [Diagnostics.redact].
 */
internal sealed interface UpdateCheck {
    data object Idle : UpdateCheck

    data object Checking : UpdateCheck

    data object Current : UpdateCheck

    /**
     * Holds the fetched build whose versionCode exceeded the installed one.
     */
    data class Available(val latest: Diagnostics.Latest) : UpdateCheck

    data class Failed(val reason: String) : UpdateCheck
}
