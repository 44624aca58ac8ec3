/*
 * Turns the stored prompt settings into one armed alarm and the alarm into a notification. Every
 * plan comes from PromptPlanner over the settings and the event log in PromptStore, so a plan is
 * recomputed rather than kept: reschedule arms a single AlarmManager alarm (action DUE) to
 * PromptReceiver for the next planned prompt, or cancels it when nothing is planned. handleAlarm
 * decides at delivery time whether the prompt may be shown; a refusal is recorded as a DROPPED_*
 * event, so that occurrence is never planned again, and a delivery is recorded as DELIVERED, whose
 * row id is the delivery id that the notification's intents carry. The notification opens
 * MainActivity and offers SKIP and, when a snooze would be delivered, SNOOZE; dismissing it sends
 * DISMISS. respond records the first answer to a delivery and re-arms, and the planner brings a
 * snoozed prompt back. Work that reads events and arms the alarm runs under one lock, so two
 * callers cannot arm an older plan last.
 */
package example.z4.prompts

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import eu.z4.core.model.PlannedPrompt
import eu.z4.core.model.PromptEvent
import eu.z4.core.model.PromptOutcome
import eu.z4.core.model.PromptPlanner
import eu.z4.core.model.PromptRules
import eu.z4.core.model.PromptSchedule
import example.z4.MainActivity
import example.z4.R
import example.z4.data.PracticeDatabase
import example.z4.data.PromptConfig
import example.z4.data.PromptDatabase
import example.z4.data.PromptStore
import example.z4.data.RoomPracticeStore
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Plans, arms and delivers prompts; one per process.
 */
object PromptEngine {
    private const val CHANNEL = "prompts"
    private const val NOTIFICATION_ID = 1
    private const val ACTION_DUE = "example.z4.prompts.DUE"
    private const val ACTION_DISMISS = "example.z4.prompts.DISMISS"
    private const val ACTION_SKIP = "example.z4.prompts.SKIP"
    private const val ACTION_SNOOZE = "example.z4.prompts.SNOOZE"
    private const val EXTRA_OCCURRENCE = "example.z4.prompts.occurrence"
    private const val EXTRA_SCHEDULE = "example.z4.prompts.schedule"
    private const val EXTRA_DATE = "example.z4.prompts.date"
    private const val EXTRA_AT = "example.z4.prompts.at"
    private const val EXTRA_APPROACH = "example.z4.prompts.approach"
    private const val EXTRA_DELIVERY = "example.z4.prompts.delivery"

    /** Events older than this are pruned, and newer ones are what the planner reads. */
    private const val KEEP_EVENTS_MS = PromptRules.KEEP_EVENTS_DAYS * 24L * 60L * 60L * 1000L

    /**
     * Without exact alarms the alarm may arrive up to this late, well inside
     * [PromptRules.LATE_TOLERANCE_MS].
     */
    private const val ALARM_WINDOW_MS = 10L * 60L * 1000L

    /**
     * Lives as long as the process; a failed child is logged and leaves the others running.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, error -> Log.w("Z4Prompts", "Prompt work failed", error) },
    )

    // Held while events are read and the alarm is armed.
    private val lock = Mutex()

    @Volatile private var instance: PromptStore? = null

    /** The result of [reschedule]: the prompt now armed, or null when none is planned. */
    data class Status(val next: PlannedPrompt?)

    /**
     * Runs [block] in the engine's process-wide scope; inside it, `this` is that scope.
     */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    /** The process-wide [PromptStore] over the prompt database. */
    fun store(context: Context): PromptStore = instance ?: synchronized(this) {
        instance ?: PromptStore(PromptDatabase.get(context)).also { instance = it }
    }

    /** The zone in which prompts are planned. */
    fun zone(): ZoneId = ZoneId.systemDefault()

    /**
     * The engine's clock, in epoch milliseconds. A host without a device clock (the host driver, a
     * test) replaces it to let time pass for prompts.
     */
    @Volatile var clock: () -> Long = System::currentTimeMillis

    /**
     * Plans the next prompt from the stored settings and events, arms the alarm for it (or
     * cancels the alarm when none is planned, the settings are off or unreadable) and returns it.
     * Events older than [PromptRules.KEEP_EVENTS_DAYS] are pruned first.
     */
    suspend fun reschedule(context: Context): Status = lock.withLock { arm(context) }

    /**
     * Handles the DUE alarm for [occurrence] of [scheduleId] on [date], planned at [atMs] (-1 when
     * the alarm carried no time, which counts as late). An occurrence whose latest event is
     * anything but a snooze was already handled, so a repeated alarm only re-arms. Otherwise the
     * prompt is dropped when it is later than [PromptRules.LATE_TOLERANCE_MS], while a practice is
     * in progress, when notifications are blocked, or when [PromptPlanner.permittedAtDelivery]
     * refuses it now; each drop is recorded with its outcome. Else it is recorded as DELIVERED and
     * its notification posted. Then the next prompt is armed.
     *
     * [approach] marks an alarm armed [PromptRules.APPROACH_MS] ahead of the planned time; it
     * delivers nothing and only re-arms. This engine arms its alarm at the planned time, with
     * approach false.
     */
    suspend fun handleAlarm(
        context: Context,
        occurrence: String,
        scheduleId: String,
        date: LocalDate,
        atMs: Long,
        approach: Boolean,
    ) {
        lock.withLock {
            if (!approach) deliver(context, occurrence, scheduleId, date, atMs)
            arm(context)
        }
    }

    /**
     * Records [outcome] as the answer to the delivery [deliveryId] of [occurrence]. Only the first
     * answer to a delivery is accepted (true); then its notification is removed. A missing
     * delivery (-1) is never accepted. The next prompt is armed either way, which brings a
     * snoozed prompt back when the planner permits it. [scheduleId] and [date] are those the
     * notification carried; the store takes them from the delivery itself.
     */
    suspend fun respond(
        context: Context,
        occurrence: String,
        scheduleId: String,
        date: LocalDate,
        outcome: PromptOutcome,
        deliveryId: Long,
    ): Boolean = lock.withLock {
        val accepted = deliveryId > 0 && store(context).finishDelivery(deliveryId, outcome, clock())
        if (accepted) NotificationManagerCompat.from(context).cancel(occurrence, NOTIFICATION_ID)
        arm(context)
        accepted
    }

    /**
     * Records the currently planned prompt as SKIPPED, so it is never planned again, and arms the
     * one after it. Does nothing but re-arm when no prompt is planned.
     */
    suspend fun skipNext(context: Context) {
        lock.withLock {
            val next = arm(context).next ?: return
            store(context).record(PromptEvent(next.occurrence, next.scheduleId, next.date, clock(), PromptOutcome.SKIPPED))
            arm(context)
        }
    }

    /**
     * Whether prompts can be shown: notifications are allowed for the app (which covers the
     * notification permission) and the prompts channel is not blocked.
     */
    fun canNotify(context: Context): Boolean {
        val manager = NotificationManagerCompat.from(context)
        return manager.areNotificationsEnabled() &&
            manager.getNotificationChannelCompat(CHANNEL)?.importance != NotificationManagerCompat.IMPORTANCE_NONE
    }

    /** Creates the prompts notification channel; creating it again changes nothing. */
    fun ensureChannel(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.prompts_channel))
                .setDescription(context.getString(R.string.prompts_channel_description))
                .build(),
        )
    }

    /**
     * Applies [change] to the readable settings of [store] and saves them at the next revision.
     * Throws, writing nothing, when the settings are unreadable or [change] throws.
     */
    suspend fun mutateConfig(store: PromptStore, change: (PromptConfig) -> PromptConfig): PromptStore.Loaded.Ready =
        store.mutateConfig(change, clock())

    /**
     * Preserves the unreadable settings of [store] and replaces them with the defaults, only while
     * they are still unreadable under [token]; throws otherwise.
     */
    suspend fun resetUnreadableConfig(store: PromptStore, token: String): PromptStore.Loaded.Ready =
        store.resetUnreadableConfig(token, clock())

    // Plans the next prompt and arms or cancels the single DUE alarm; called under lock.
    private suspend fun arm(context: Context): Status {
        val store = store(context)
        val now = clock()
        store.prune(now - KEEP_EVENTS_MS)
        val next = (store.load() as? PromptStore.Loaded.Ready)?.let { loaded ->
            PromptPlanner.next(
                loaded.config.policy, loaded.config.schedules, store.events(now - KEEP_EVENTS_MS), zone(), now, loaded.seed,
            )
        }
        val intent = Intent(context, PromptReceiver::class.java).setAction(ACTION_DUE)
        next?.let {
            intent.prompt(it.occurrence, it.scheduleId, it.date)
                .putExtra(EXTRA_AT, it.atMs)
                .putExtra(EXTRA_APPROACH, false)
        }
        // One request code and one action, so arming again replaces the earlier alarm.
        val due = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarms = checkNotNull(context.getSystemService(AlarmManager::class.java))
        when {
            next == null -> alarms.cancel(due)
            AlarmManagerCompat.canScheduleExactAlarms(alarms) ->
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarms, AlarmManager.RTC_WAKEUP, next.atMs, due)
            else -> alarms.setWindow(AlarmManager.RTC_WAKEUP, next.atMs, ALARM_WINDOW_MS, due)
        }
        return Status(next)
    }

    // Decides and records the delivery of one due prompt and posts it; called under lock.
    private suspend fun deliver(context: Context, occurrence: String, scheduleId: String, date: LocalDate, atMs: Long) {
        val store = store(context)
        val now = clock()
        val events = store.events(now - KEEP_EVENTS_MS)
        val history = events.filter { it.occurrence == occurrence }
        if (history.isNotEmpty() && history.last().outcome != PromptOutcome.SNOOZED) return
        val loaded = store.load() as? PromptStore.Loaded.Ready
        val schedule = loaded?.config?.schedules?.firstOrNull { it.id == scheduleId }
        val planned = PlannedPrompt(occurrence, scheduleId, date, atMs, history.count { it.outcome == PromptOutcome.SNOOZED })
        val outcome = when {
            now - atMs > PromptRules.LATE_TOLERANCE_MS -> PromptOutcome.DROPPED_LATE
            practiceInProgress(context) -> PromptOutcome.DROPPED_SESSION
            !canNotify(context) -> PromptOutcome.DROPPED_PERMISSION
            loaded == null || schedule == null ||
                !PromptPlanner.permittedAtDelivery(loaded.config.policy, schedule, planned, events, zone(), now) ->
                PromptOutcome.DROPPED_POLICY
            else -> PromptOutcome.DELIVERED
        }
        val delivery = store.record(PromptEvent(occurrence, scheduleId, date, now, outcome))
        if (outcome != PromptOutcome.DELIVERED) return
        // The snooze action is offered only when a snooze asked for now would be delivered.
        val snooze = PromptPlanner.requestedSnooze(
            checkNotNull(loaded).config.policy, checkNotNull(schedule), events, zone(), occurrence, date, now,
        ) != null
        try {
            post(context, checkNotNull(schedule), occurrence, date, delivery, snooze)
        } catch (failure: Exception) {
            // A notification that could not be posted is no delivery.
            store.discardDelivery(delivery)
            store.record(PromptEvent(occurrence, scheduleId, date, now, PromptOutcome.DROPPED_PERMISSION))
            Log.w("Z4Prompts", "Prompt could not be posted", failure)
        }
    }

    // A practice in progress holds prompts back; an unreadable record of it does not.
    private suspend fun practiceInProgress(context: Context): Boolean =
        runCatching { RoomPracticeStore(PracticeDatabase.get(context)).active() != null }.getOrDefault(false)

    // Posts the notification of one delivery, tagged with its occurrence.
    private fun post(
        context: Context,
        schedule: PromptSchedule,
        occurrence: String,
        date: LocalDate,
        delivery: Long,
        snooze: Boolean,
    ) {
        ensureChannel(context)
        // Each delivery gets its own request code, so the intents of two notifications never
        // overwrite each other's extras.
        val code = delivery.toInt()
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        fun command(action: String): PendingIntent = PendingIntent.getBroadcast(
            context,
            code,
            Intent(context, PromptReceiver::class.java).setAction(action)
                .prompt(occurrence, schedule.id, date)
                .putExtra(EXTRA_DELIVERY, delivery),
            flags,
        )
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .prompt(occurrence, schedule.id, date)
            .putExtra(EXTRA_DELIVERY, delivery)
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_z4_mark)
            .setContentTitle(schedule.title.trim())
            .setContentText(context.getString(R.string.prompt_notification_text))
            .setContentIntent(PendingIntent.getActivity(context, code, open, flags))
            .setDeleteIntent(command(ACTION_DISMISS))
            .setAutoCancel(true)
        if (snooze) builder.addAction(0, context.getString(R.string.prompt_snooze), command(ACTION_SNOOZE))
        builder.addAction(0, context.getString(R.string.prompt_skip), command(ACTION_SKIP))
        NotificationManagerCompat.from(context).notify(occurrence, NOTIFICATION_ID, builder.build())
    }

    // The extras that name one occurrence, as PromptReceiver and MainActivity read them.
    private fun Intent.prompt(occurrence: String, scheduleId: String, date: LocalDate): Intent =
        putExtra(EXTRA_OCCURRENCE, occurrence)
            .putExtra(EXTRA_SCHEDULE, scheduleId)
            .putExtra(EXTRA_DATE, date.toString())
}
