/*
 * Tests of PromptStore on a real PromptDatabase: settings load as the default before the first
 * save and at the next revision after each change; a row that does not decode loads as
 * Unreadable, refuses changes and is reset only under its own token, after being preserved; and a
 * delivery takes its first answer only.
 */
package example.z4.data

import android.app.Application
import eu.z4.core.model.PromptEvent
import eu.z4.core.model.PromptOutcome
import eu.z4.core.model.PromptPolicy
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PromptStoreTest {
    private val db = PromptDatabase.get(RuntimeEnvironment.getApplication())
    private val store = PromptStore(db)
    /**
     * The config the store reports before anything has been saved: the default policy and an empty
     * list.
     */
    private val default = PromptConfig(PromptPolicy(), emptyList())

    @Before
    fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    @Test
    fun settingsLoadAtTheirRevision() = runBlocking {
        // An empty table loads as revision 0 with the default config.
        assertEquals(PromptStore.Loaded.Ready(0, default), store.load())
        // mutateConfig applies the function to the current config and stores the result with the
        // given time as the next revision.
        val enabled = store.mutateConfig({ it.copy(policy = it.policy.copy(enabled = true)) }, 1_000)
        assertEquals(1L, enabled.revision)
        assertEquals(enabled, store.load())
        assertEquals(enabled, store.observe().first())
        val next = store.mutateConfig({ it.copy(policy = it.policy.copy(dailyCap = 5)) }, 2_000)
        // Each change raises the revision by one, and the seed from the first save is kept.
        assertEquals(2L to enabled.seed, next.revision to next.seed)
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { store.mutateConfig({ it.copy(policy = it.policy.copy(dailyCap = 0)) }, 3_000) }
        }
        assertEquals(next, store.load())
    }

    @Test
    fun unreadableSettingsAreResetOnlyUnderTheirToken() = runBlocking {
        // This row's JSON does not decode as a config, while its seed 7 and revision 4 are set
        // directly.
        db.prompts().saveConfig(PromptConfigEntity(json = "{\"schemaVersion\":9}", seed = 7, updatedAtMs = 1, revision = 4))
        // The cast fails the test if the row loads as anything but Unreadable.
        val unreadable = store.load() as PromptStore.Loaded.Unreadable
        assertEquals(4L, unreadable.revision)
        // Changes are refused while the stored row cannot be read, and so is a reset under any
        // token but the one load returned.
        assertThrows(IllegalStateException::class.java) { runBlocking { store.mutateConfig({ it }, 2) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { store.resetUnreadableConfig("other", 2) } }

        // A reset with the right token stores the default at revision 5 (4 plus 1) and keeps the
        // old seed 7.
        assertEquals(PromptStore.Loaded.Ready(5, default, 7), store.resetUnreadableConfig(unreadable.token, 3))
        assertEquals(PromptStore.Loaded.Ready(5, default, 7), store.load())
        // The unreadable JSON is kept with its old revision 4 instead of being discarded.
        assertEquals(listOf("{\"schemaVersion\":9}" to 4L), db.prompts().preservedConfigs().map { it.json to it.revision })
    }

    @Test
    fun aDeliveryTakesItsFirstAnswerOnly() = runBlocking {
        // A fixed date keeps the event id "walk@" plus date the same on every run.
        val date = LocalDate.of(2025, 3, 1)
        val delivery = store.record(PromptEvent("walk@$date", "walk", date, 100, PromptOutcome.DELIVERED))
        // Only the first answer to a delivery is taken; the later answer and the discard both
        // return false.
        assertTrue(store.finishDelivery(delivery, PromptOutcome.SNOOZED, 200))
        assertFalse(store.finishDelivery(delivery, PromptOutcome.DISMISSED, 300))
        assertFalse(store.discardDelivery(delivery))
        // The accepted SNOOZED answer is listed as its own event ahead of the delivery, and the
        // refused DISMISSED answer is never recorded.
        assertEquals(
            listOf(PromptOutcome.SNOOZED, PromptOutcome.DELIVERED),
            store.recent(10).first().map { it.outcome },
        )
    }
}
