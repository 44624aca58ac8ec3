/*
 * An IllegalStateException with a fixed message that signals a conflicting saved practice state.
 */
package example.z4.data

class PracticeWriteConflictException :
    IllegalStateException("A different saved practice state must be preserved")
