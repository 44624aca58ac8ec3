/*
 * Two kinds of listening: a recording or a timer.
 */
package eu.z4.core.model

enum class ListenKind { RECORDING, TIMER }
