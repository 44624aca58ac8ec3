/*
 * Known water intake, in millilitres, for one calendar date.
 */
package eu.z4.core.model

import java.time.LocalDate

data class WaterDaySummary(val date: LocalDate, val knownMillilitres: Long)
