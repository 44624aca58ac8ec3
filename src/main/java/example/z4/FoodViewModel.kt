/*
 * Backs a food and water log screen by merging stored meal and water rows, recent meals and
 * in-flight write state into one StateFlow of FoodUiState. A clock-driven day key selects which
 * rows are queried, and a loop in init moves that key forward at local midnight. Each user action
 * sets a small MutableStateFlow before its store write, then settles it with compareAndSet, so a
 * late result never overwrites state that a newer action has replaced. Meal saves allow one draft
 * at a time: another draft is refused until the current one is saved or released.
 */
package example.z4

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import eu.z4.core.model.LoggedMeal
import eu.z4.core.model.WaterEvent

import example.z4.data.FoodStore
import example.z4.data.MealRows
import example.z4.data.WaterJournalStore
import example.z4.data.WaterRows

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The now and zone providers are injectable so day boundaries and saved times follow a
 * controllable clock, and dayCheckMs caps how long the rollover loop sleeps.
 */
class FoodViewModel(
    private val store: FoodStore,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val dayCheckMs: Long = 60_000L,
    journalStore: WaterJournalStore? = null,
) : ViewModel() {

    // The zone is part of the key, so a zone change re-runs the queries even when the local date
    // stays the same.
    private data class DayKey(val date: LocalDate, val zone: ZoneId)

    // Groups five action flows because the typed combine overloads take at most five flows, so
    // mealDelete is paired in afterwards.
    private data class Actions(
        val undo: WaterEvent?,
        val undoing: Boolean,
        val save: MealSave?,
        val writeFailed: Boolean,
        val loadFailed: Boolean,
    )

    private val undo = MutableStateFlow<WaterEvent?>(null)
    private val undoing = MutableStateFlow(false)
    private val mealSave = MutableStateFlow<MealSave?>(null)
    private val writeFailed = MutableStateFlow(false)
    private val loadFailed = MutableStateFlow(false)
    private val mealDelete = MutableStateFlow<MealDelete?>(null)

    // Reads zone() once so the date and the zone stored with it always agree.
    private fun clockKey(): DayKey {
        val z = zone()
        return DayKey(Instant.ofEpochMilli(now()).atZone(z).toLocalDate(), z)
    }

    // MutableStateFlow drops values equal to the current one, so refreshDay only re-queries when
    // the date or zone really changed.
    private val day = MutableStateFlow(clockKey())

    private data class Rows(
        val day: LocalDate,
        val meals: MealRows,
        val water: WaterRows,
    )

    // flatMapLatest cancels the previous day's queries when the key changes.
    private val rows: Flow<Rows> = day.flatMapLatest { key ->
        // A new day key's queries start clear; a failure below sets the flag again.
        loadFailed.value = false
        val date = key.date
        // Meals are read from midnight two days before the current day, and water from midnight
        // eight days before.
        val meals = date.minusDays(2)
            .atStartOfDay(key.zone).toInstant().toEpochMilli()
        val water = date.minusDays(8)
            .atStartOfDay(key.zone).toInstant().toEpochMilli()
        combine(
            store.meals(meals).catch {
                // A failed query sets loadFailed and emits empty rows, so combine still produces a
                // state instead of ending.
                loadFailed.value = true
                emit(MealRows(emptyList(), 0))
            },
            store.waterRows(water).catch {
                loadFailed.value = true
                emit(WaterRows(emptyList(), 0))
            },
        ) { meals, water -> Rows(date, meals, water) }
    }

    // Started eagerly, so the queries run from construction even before the UI collects.
    val state: StateFlow<FoodUiState> = combine(
        rows,
        store.recent() .catch { emit(emptyList()) },
        combine(undo, undoing, mealSave, writeFailed, loadFailed) { undo, undoing, save, writeFailed, loadFailed ->
            Actions(
                undo,
                undoing,
                save,
                writeFailed,
                loadFailed,
            )
        }.combine(mealDelete) { actions, delete -> actions to delete },
    ) { dayRows, recent, (actions, delete) ->
        FoodUiState(
            loaded = true,
            loadFailed = actions.loadFailed,
            day = dayRows.day,
            meals = dayRows.meals.meals,
            water = dayRows.water.events,
            unreadableMeals = dayRows.meals.unreadable,
            unreadableWater = dayRows.water.unreadable,
            recent = recent,
            undoWater = actions.undo?.takeIf { it in dayRows.water.events },
            undoing = actions.undoing,
            mealSave = actions.save,
            writeFailed = actions.writeFailed,
            mealDelete = delete,
        )
    }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = FoodUiState(day = day.value.date),
        )

    init {
        // Wakes at the next local midnight, or after dayCheckMs at the latest, to roll the day over.
        viewModelScope.launch {
            while (true) {
                val next = clockKey().date.plusDays(1)
                    .atStartOfDay(zone()).toInstant().toEpochMilli()
                // For example, 30 s before midnight it sleeps 30000 ms; five minutes before, only
                // dayCheckMs (60000 by default); if the clock jumps past midnight, 1 ms.
                delay((next - now()).coerceIn(1L, dayCheckMs))
                refreshDay()
            }
        }
    }

    // The controller reports a new water event through added; changed drops the undo offer
    // only when it still belongs to that event id, keeping any newer offer.
    val hydration: HydrationController = HydrationController(
        store = store,
        scope = viewModelScope,
        now = now,
        zone = zone,
        added = { undo.value = it },
        changed = { id ->
            undo.update { current -> if (current?.id == id) null else current }
        },
    )

    val journals: WaterJournalController? =
        journalStore?.let { WaterJournalController(it, viewModelScope) }

    fun refreshDay() {
        day.value = clockKey()
    }

    fun today(): LocalDate = day.value.date

    fun nowMs(): Long = now()

    fun zoneId(): ZoneId = zone()

    // A false result from add is shown as a write failure without any store write being attempted
    // here.
    fun addWater(ml: Int) {
        if (!hydration.add(ml)) writeFailed.value = true
    }

    fun undoWater() {
        val target = undo.value ?: return
        // The flag lets only one undo run at a time; repeated taps return here.
        if (!undoing.compareAndSet(expect = false, update = true)) return
        viewModelScope.launch {
            try {
                store.undoWater(target.id)
                // Clears the offer only if it still points at the undone event, so one shown in
                // the meantime survives.
                undo.compareAndSet(expect = target, update = null)
                writeFailed.value = false
            } catch (e: Exception) {
                // Cancellation is rethrown so a cleared scope is not reported as a failed write.
                if (e is CancellationException) throw e
                writeFailed.value = true
            } finally {
                undoing.value = false
            }
        }
    }

    fun dismissUndo() {
        undo.value = null
    }

    companion object {
        /**
         * Blank text gives Energy(null), meaning no energy entered, while null means invalid. A
         * comma acts as decimal point: "12,5" gives 12.5, while "-1", "abc" or values above
         * MAX_KCAL give null.
         */
        fun parseEnergy(text: String): Energy? {
            val t = text.trim()
            if (t.isEmpty()) return Energy(null)
            val parsed = t.replace(',', '.').toBigDecimalOrNull() ?: return null
            return parsed.takeIf {
                it.signum() >= 0 && it <= LoggedMeal.MAX_KCAL
            }?.let { Energy(it) }
        }

        /**
         * The factory ignores modelClass and always builds a FoodViewModel with the default clock
         * and zone.
         */
        fun factory(store: FoodStore, journalStore: WaterJournalStore? = null): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    FoodViewModel(store, journalStore = journalStore) as T
            }
    }

    class Energy(val value: BigDecimal?)

    fun saveMeal(
        draftId: String,
        name: String,
        portion: String,
        energyText: String,
        eatenAtMs: Long,
    ): Boolean {
        /**
         * Returns false on invalid energy, or when the LoggedMeal constructor throws for the given
         * fields.
         */
        val energy = parseEnergy(energyText) ?: return false
        val meal = runCatching {
            LoggedMeal(
                id = draftId,
                name = name.trim(),
                portion = portion.trim(),
                eatenAtMs = eatenAtMs,
                zoneId = zone().id,
                energyKcal = energy.value,
            )
        }.getOrNull() ?: return false
        val existing = mealSave.value
        /**
         * A different draft whose save is not yet saved, whether running or failed, blocks this
         * one.
         */
        if (existing != null && existing.draftId != draftId && !existing.saved) {
            return false
        }
        /**
         * A repeated save of the same draft while it is running is accepted but not sent again.
         */
        if (existing != null && existing.draftId == draftId && existing.saving) {
            return true
        }
        val retained = existing
            ?.takeIf { it.draftId == draftId && it.failed }
            ?.meal

        // Saving a draft again after a failed attempt keeps that attempt's time and zone.
        val retry = retained?.let {
            meal.copy(
                eatenAtMs = it.eatenAtMs,
                zoneId = it.zoneId,
            )
        } ?: meal
        submit(retry)
        return true
    }

    fun logMeal(meal: LoggedMeal): Boolean {
        val existing = mealSave.value
        // Uses the same one-draft rule as saveMeal, keyed by the meal id.
        if (existing != null && existing.draftId != meal.id && !existing.saved) {
            return false
        }
        if (existing != null && existing.draftId == meal.id && existing.saving) {
            return true
        }
        submit(meal)
        return true
    }

    fun retryMealSave() {
        val current = mealSave.value ?: return
        // Only a failed, idle save can be retried, and it is resent with the same meal.
        if (current.saving || !current.failed) return
        val meal = current.meal ?: return
        submit(meal)
    }

    private fun submit(meal: LoggedMeal) {
        val pending = MealSave(draftId = meal.id, meal = meal)
        mealSave.value = pending
        viewModelScope.launch {
            try {
                store.saveMeal(meal, now())
                // If the draft was released or replaced while writing, compareAndSet fails and the
                // result is dropped.
                mealSave.compareAndSet(
                    expect = pending,
                    update = pending.copy(saving = false, saved = true),
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                mealSave.compareAndSet(
                    expect = pending,
                    update = pending.copy(saving = false, failed = true),
                )
            }
        }
    }

    // Clears this draft's save state unless it is still writing. Returns false only when the draft
    // is still being written; an unrelated or empty state counts as released.
    fun releaseMealDraft(draftId: String): Boolean {
        var released = false
        mealSave.update { current ->
            if (
                current?.draftId == draftId &&
                !current.saving
            ) {
                released = true
                null
            } else {
                current
            }
        }
        return released || mealSave.value?.draftId != draftId
    }

    fun mealSaveInFlight(draftId: String): Boolean {
        val current = mealSave.value
        return current?.draftId == draftId && current.saving
    }

    fun moveMeal(id: String, eatenAtMs: Long) {
        // The move stores the zone current at the time of the move.
        write { store.moveMeal(id, eatenAtMs, zone().id) }
    }

    fun deleteMeal(id: String) {
        // Only one delete runs at a time; later requests during it are ignored.
        if (mealDelete.value?.deleting == true) return
        val pending = MealDelete(mealId = id)
        mealDelete.value = pending
        viewModelScope.launch {
            try {
                store.deleteMeal(id)
                mealDelete.compareAndSet(expect = pending, update = null)
                writeFailed.value = false
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                mealDelete.compareAndSet(
                    expect = pending,
                    update = pending.copy(deleting = false, failed = true),
                )
            }
        }
    }

    fun clearDeleteError() {
        // A running delete is never cleared here; only a finished, failed one is.
        mealDelete.update { current ->
            if (current != null && !current.deleting) null else current
        }
    }

    fun clearWriteError() {
        writeFailed.value = false
    }

    // Runs a store write in the view model scope; success clears writeFailed and any other
    // exception sets it.
    private fun write(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
                writeFailed.value = false
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                writeFailed.value = true
            }
        }
    }
}
