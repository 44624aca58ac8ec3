/*
 * Sealed import states: two singletons, two title-carrying events, and end states holding a report
 * or failure reason.
 */
package example.z4.mentalization

/**
 * Progress of an import.
 */
sealed interface ImportStatus {
    data object Idle : ImportStatus

    data object Working : ImportStatus

    data class AddedFile(val title: String) : ImportStatus

    data class RemovedKept(val title: String) : ImportStatus

    data class Done(val report: ImportReport) : ImportStatus

    data class Failed(val reason: String) : ImportStatus
}
