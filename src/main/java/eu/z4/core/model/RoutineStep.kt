/*
 * Holds one routine step and checks on construction that a recording is present exactly when the
 * activity id is the library id, and that such a step has no values.
 */
package eu.z4.core.model

/**
 * One stage of a sequence: an activity with its values, or a library recording.
 */
data class RoutineStep(
    val key: String,
    val activityId: String,
    val values: Map<Param, Int> = emptyMap(),
    /**
     * Library audio as a step of its own; set only when [activityId] is [LIBRARY_RECORDING].
     */
    val recording: LibraryRecordingRef? = null,
) {
    init {
        // If either id fails ContentIds.valid, construction throws IllegalArgumentException.
        require(ContentIds.valid(key) && ContentIds.valid(activityId))
        // The library id and a recording go together or not at all.
        require((activityId == LIBRARY_RECORDING) == (recording != null)) {
            "Library recording steps, and only they, carry a recording"
        }
        require(recording == null || values.isEmpty()) { "A library recording step has no values" }
    }

    /**
     * Because of the init rule, this is equivalent to activityId equalling LIBRARY_RECORDING.
     */
    val isLibraryRecording: Boolean get() = recording != null

    companion object {
        /** Activity id of a step that plays a library recording. */
        const val LIBRARY_RECORDING = "z4.library-recording"
    }
}
