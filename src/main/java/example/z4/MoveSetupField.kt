package example.z4

/** The editable fields of a move setup. */
internal enum class MoveSetupField { REPETITIONS, SETS, REST }
