/*
 * Sends a diagnostics submission through the outbox, using a transport built for agent.
 */
package example.z4.support

import android.content.Context

internal suspend fun sendSubmission(
    context: Context,
    submission: Diagnostics.Submission,
    agent: String,
): String = Diagnostics.Outbox.send(context, submission, Diagnostics.transport(agent))
