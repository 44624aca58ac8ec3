/*
 * Records a phase cut short: time elapsed, reason, and optionally reps done and time listened.
 */
package eu.z4.core.model

data class InterruptedAttempt(
    val phaseId:String,
    val elapsedMs:Long,
    val reason:String,
    val actualReps:Int?=null,
    val listenedMs:Long?=null
)
