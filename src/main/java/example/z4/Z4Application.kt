/*
 * Builds the app's view models lazily in one process-wide ViewModelStore, so every screen that
 * asks the application gets the same instances, backed by a shared AppContainer and Room
 * databases. At startup it installs diagnostics, gives RecordingLibrary a supplier of recordings
 * still in use, and reschedules prompts. That supplier combines stored routines, the active
 * practice checkpoint, the live session and the routine draft or removed routine. UI owners report
 * visibility through setUiVisible, which decides whether sessions stay in the foreground.
 */
package example.z4

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import eu.z4.core.model.MediaOrigin
import eu.z4.core.model.SessionPlan
import example.z4.content.CatalogueRepository
import example.z4.data.FoodCatalogueStore
import example.z4.data.FoodDatabase
import example.z4.data.RoomFoodStore
import example.z4.data.RoomWaterJournalStore
import example.z4.data.RoutineCodec
import example.z4.data.RoutineDatabase
import example.z4.data.RoutineStore
import example.z4.media.AudioViewModel
import example.z4.media.PracticeAudioBridge
import example.z4.mentalization.MentalizationViewModel
import example.z4.mentalization.RecordingDatabase
import example.z4.mentalization.RecordingLibrary
import example.z4.prompts.PromptEngine
import example.z4.prompts.PromptsViewModel
import example.z4.support.Diagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class Z4Application : Application(), ViewModelStoreOwner {

    override val viewModelStore: ViewModelStore = ViewModelStore()

    /**
     * Lazy, so the container is built on first use rather than while the Application is being
     * constructed.
     */
    private val container: AppContainer by lazy { AppContainer(this) }

    val sessions: Z4ViewModel by lazy {
        ViewModelProvider(this, Z4ViewModel.factory(container.plans, container.practices, container.savedMoves))
            .get(Z4ViewModel::class.java)
    }

    val audio: AudioViewModel by lazy {
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(this))
            .get(AudioViewModel::class.java)
    }

    val displaySettings: DisplaySettingsStore by lazy { DisplaySettingsStore(this) }

    val practiceAudio: PracticeAudioBridge by lazy { PracticeAudioBridge(this, MainScope()) }

    val food: FoodViewModel by lazy {
        ViewModelProvider(this, FoodViewModel.factory(RoomFoodStore(FoodDatabase.get(this)), RoomWaterJournalStore(FoodDatabase.get(this))))
            .get(FoodViewModel::class.java)
    }

    /**
     * The trailing lambda hands over the food view model without reading it, so it is created only
     * when the catalogue calls the lambda.
     */
    val catalogue: FoodCatalogueViewModel by lazy {
        ViewModelProvider(
            this,
            FoodCatalogueViewModel.factory(FoodCatalogueStore(FoodDatabase.get(this))) { food },
        ).get(FoodCatalogueViewModel::class.java)
    }

    val routines: RoutineViewModel by lazy {
        ViewModelProvider(
            this,
            RoutineViewModel.factory(
                CatalogueRepository(this),
                RoutineStore(RoutineDatabase.get(this)),
                RecordingLibrary(this),
                RecordingDatabase.get(this).recordings(),
            ) { plan ->
                if (sessions.canStartNew) {
                    // Audio is stopped before the session opens the plan.
                    audio.stop()
                    sessions.openPlan(plan)
                } else {
                    false
                }
            },
        ).get(RoutineViewModel::class.java)
    }

    val mentalization: MentalizationViewModel by lazy {
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(this))
            .get(MentalizationViewModel::class.java)
    }

    val prompts: PromptsViewModel by lazy {
        ViewModelProvider(this, PromptsViewModel.factory(this, PromptEngine.store(this)))
            .get(PromptsViewModel::class.java)
    }

    // Owners currently showing UI; sessions stay in the foreground while any is visible.
    private val visibleOwners = mutableSetOf<Any>()

    override fun onCreate() {
        super.onCreate()

        Diagnostics.install(this)

        // Recordings still referenced by routines, sessions or drafts.
        RecordingLibrary.references = { recordingReferences() }

        // Failures while rescheduling prompts are ignored.
        PromptEngine.launch {
            // Inside launch, plain this is the coroutine scope, so the labelled this supplies the
            // application.
            runCatching { PromptEngine.reschedule(this@Z4Application) }
        }
    }

    /**
     * Returns (recording id, revision) pairs, and the set union makes a recording referenced from
     * several places count once.
     */
    private suspend fun recordingReferences(): Set<Pair<String, Int>> {
        // Takes a single emission of the stored routines. checkNotNull throws if any definition is
        // unreadable, which fails the whole lookup.
        val local = RoutineStore(RoutineDatabase.get(this)).observe()
            .first()
            .flatMapTo(mutableSetOf()) { saved ->
                val definition = checkNotNull(saved.definition) { "Unreadable routine ${saved.id}" }
                definition.steps.mapNotNull { step ->
                    step.recording?.let { it.id to it.revision }
                }
            }

        // Null when there is no active practice or checkpoint, and asReferences then yields an
        // empty list.
        val resumable = container.practices.active()?.checkpoint?.plan.asReferences()

        // View model state is read on the main thread, and any view model not yet created is built
        // there too.
        return local + resumable + withContext(Dispatchers.Main) {
            buildSet<Pair<String, Int>> {
                sessions.state.value.session
                    .takeUnless { it.isTerminal }
                    ?.let { addAll(it.plan.asReferences()) }

                routines.state.value.draft?.steps.orEmpty().forEach { step ->
                    step.recording?.let { add(it.id to it.revision) }
                }
                // A removed routine is still scanned. If its JSON fails to decode, decode throws and
                // the whole lookup fails, as with an unreadable stored routine.
                routines.state.value.removed?.let { removed ->
                    RoutineCodec.decode(removed.definitionJson).steps.forEach { step ->
                        step.recording?.let { add(it.id to it.revision) }
                    }
                }
            }
        }
    }

    /**
     * Only LIBRARY recordings with a revision count. Phases holding (a, LIBRARY, 3), (b, another
     * origin, 1) and (c, LIBRARY, no revision) yield just (a, 3).
     */
    private fun SessionPlan?.asReferences(): List<Pair<String, Int>> =
        this?.phases.orEmpty()
            .mapNotNull { it.recording }
            .filter { it.origin == MediaOrigin.LIBRARY }
            .mapNotNull { recording -> recording.revision?.let { recording.id to it } }

    fun setUiVisible(owner: Any, visible: Boolean, changingConfiguration: Boolean = false) {
        // visibleOwners is a plain set, so every call must come from the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())

        // Because it is a set, repeated visible calls from one owner count once, and a single hide
        // removes it.
        if (visible) visibleOwners += owner else visibleOwners -= owner

        if (visibleOwners.isNotEmpty()) {
            sessions.setForeground(true)
        } else if (!changingConfiguration) {
            sessions.setForeground(false)
        }
    }
}
