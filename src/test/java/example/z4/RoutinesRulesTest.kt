/*
 * Rules of the routine area not covered elsewhere: a save against a stale revision shows the
 * conflict, a routine list that cannot be read shows its error, RoutineCodec round trips, and
 * content packages import, refuse an older version and deactivate back to the bundled catalogue.
 */
package example.z4

import eu.z4.core.model.ContentException
import eu.z4.core.model.LibraryRecordingRef
import eu.z4.core.model.Param
import eu.z4.core.model.RoutineDefinition
import eu.z4.core.model.RoutineStep
import example.z4.content.CatalogueRepository
import example.z4.content.CatalogueState
import example.z4.data.RoutineCodec
import example.z4.data.RoutineDatabase
import example.z4.data.RoutineSaveResult
import example.z4.data.RoutineStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * No activity is launched; each test works on the application's models, stores and repository
 * directly.
 */
@RunWith(RobolectricTestRunner::class)
class RoutinesRulesTest {
    private val app = RuntimeEnvironment.getApplication() as Z4Application

    /**
     * Tries the check up to 500 times. Each miss runs the main looper's waiting work and sleeps 10
     * ms so background threads can finish, for about 5 s in all before it fails.
     */
    private fun until(check: () -> Boolean) {
        repeat(500) {
            if (check()) return
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    @Test
    fun aSaveAgainstAStaleRevisionShowsTheConflictAndKeepsTheDraft() {
        val routines = app.routines
        // The catalogue must be loaded first, because addStep names the catalogue activity
        // cardio.squats.
        until { routines.state.value.activities != null }
        routines.newRoutine()
        val id = routines.state.value.draft!!.id
        routines.setTitle("Evening")
        routines.addStep("cardio.squats")
        routines.save()
        // edit loads the stored routine, so the draft carries the revision the store held at that
        // moment.
        until { routines.state.value.routines.any { it.id == id } }
        routines.edit(routines.state.value.routines.first { it.id == id })

        val elsewhere = RoutineDefinition(id, 2, "Changed elsewhere", listOf(RoutineStep("s1", "cardio.squats")))
        // Writing straight to the store moves the routine to revision 2 behind the model's back,
        // so the draft's revision is now out of date.
        assertEquals(RoutineSaveResult.Saved(2), runBlocking { RoutineStore(RoutineDatabase.get(app)).save(elsewhere, 1, 1) })
        routines.setTitle("Evening walk")
        routines.save()
        until { !routines.state.value.saving }
        // The stale save ends with the conflict message, and the draft keeps the title typed after
        // the edit.
        assertEquals(RoutineMessage.CONFLICT, routines.state.value.message)
        assertEquals("Evening walk", routines.state.value.draft?.title)
    }

    @Test
    fun aRoutineListThatCannotBeReadShowsItsErrorInsteadOfLoading() {
        val db = RoutineDatabase.get(app).openHelper.writableDatabase
        // Renaming the table makes every read of routines fail while the database file itself
        // stays intact.
        db.execSQL("ALTER TABLE routines RENAME TO routines_away")
        try {
            val routines = app.routines
            until { routines.state.value.routinesError }
            // The error flag is set and loading is cleared, instead of loading staying on.
            assertFalse(routines.state.value.loading)
        } finally {
            // Renames the table back so later tests in this JVM find it.
            db.execSQL("ALTER TABLE routines_away RENAME TO routines")
        }
    }

    @Test
    fun routineCodecRoundTripsPlainAndLibrarySteps() {
        val plain = RoutineDefinition(
            "routine.a", 3, "Plain",
            listOf(RoutineStep("s1", "cardio.squats", mapOf(Param.SETS to 2, Param.REPS to 10))),
        )
        val library = plain.copy(
            steps = plain.steps + RoutineStep(
                "s2", RoutineStep.LIBRARY_RECORDING,
                recording = LibraryRecordingRef("calm", 2, "a".repeat(64), "Calm"),
            ),
        )
        // Encoding then decoding must give back an equal definition, both with step parameters and
        // with a library recording step.
        listOf(plain, library).forEach { assertEquals(it, RoutineCodec.decode(RoutineCodec.encode(it))) }
    }

    /**
     * Writes a package file with the same packageId and only the given packageVersion into its own
     * staging folder.
     */
    private fun stage(version: Int) = File(app.cacheDir, "stage-$version").apply {
        mkdirs()
        File(this, CatalogueRepository.PACKAGE_FILE).writeText(
            """{"schemaVersion":1,"packageId":"z4.test","packageVersion":$version,"title":"Test","resources":[],
            "activities":[{"id":"walk.easy","revision":1,"moduleId":5,"execution":"USER_TIMED","title":{"en":"Walk"},
            "provenance":{"source":"test","status":"RELEASED"}}]}""",
        )
    }

    /**
     * Returns whether the loaded content is imported, paired with its packageId. The cast fails if
     * loading did not reach Ready.
     */
    private fun CatalogueRepository.active() = (load() as CatalogueState.Ready).let { it.imported to it.content.packageId }

    @Test
    fun anImportedPackageBecomesActiveRefusesAnOlderOneAndDeactivates() {
        val repository = CatalogueRepository(app)
        repository.import(stage(2))
        assertEquals(true to "z4.test", repository.active())
        assertNotNull((repository.load() as CatalogueState.Ready).content.catalogue["walk.easy"])

        // Version 1 is older than the stored version 2, so import throws, and only version 2 stays
        // stored.
        assertThrows(ContentException::class.java) { repository.import(stage(1)) }
        assertEquals(listOf("z4.test" to 2), repository.storedPackages())

        repository.deactivateImport()
        // Deactivating falls back to the bundled z4.development content. The stored package can
        // still be activated again by id and version.
        assertEquals(false to "z4.development", repository.active())
        repository.activateStored("z4.test", 2)
        assertTrue(repository.active().first)
    }
}
