/*
 * Builds a submission by invoking the supplied factory in a suspend context.
 */
package example.z4.support

internal suspend fun makeSubmission(make: () -> Diagnostics.Submission): Diagnostics.Submission = make()
