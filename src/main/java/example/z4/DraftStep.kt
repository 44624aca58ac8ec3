package example.z4

import eu.z4.core.model.LibraryRecordingRef
import eu.z4.core.model.Param

/** A step of a draft: its activity, parameter values and optional recording. */
data class DraftStep(
    val key: String,
    val activityId: String,
    val values: Map<Param, String>,
    val recording: LibraryRecordingRef? = null,
)
