/*
 * Runs block in a coroutineScope and returns its result only after any child coroutines it starts
 * have completed.
 */
package example.z4.mentalization

import kotlinx.coroutines.coroutineScope

private suspend fun <T> RecordingLibrary.mutation(block: suspend () -> T): T =
    coroutineScope { block() }
