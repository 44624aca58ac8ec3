package example.z4.mentalization

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.z4.core.model.Recording
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the state for the recordings screen: two database flows, a pending single-file import
 * awaiting metadata, one import status shared by every import and removal, and a timer choice
 * mirrored to preferences.
 */
class MentalizationViewModel(
    application: Application,
    private val library: RecordingLibrary,
) : AndroidViewModel(application) {

    /**
     * Builds its own RecordingLibrary from the application, so a factory that only supplies an
     * Application can create this ViewModel.
     */
    constructor(application: Application) : this(application, RecordingLibrary(application))

    private val dao = RecordingDatabase.get(application).recordings()
    private val prefs = application.getSharedPreferences("mentalization", Context.MODE_PRIVATE)

    /**
     * Shared eagerly with a null start, so null means the database has not emitted yet and an
     * empty list means no recordings; remove() does nothing while this is still null.
     */
    val recordings: StateFlow<List<RecordingEntity>?> =
        dao.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Passes a limit of 200 to the listens query and starts from an empty list rather than null.
     */
    val listens: StateFlow<List<ListenEntity>> =
        dao.observeListens(200).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _pending = MutableStateFlow<PendingImport?>(null)
    val pending: StateFlow<PendingImport?> = _pending.asStateFlow()

    private val _status = MutableStateFlow<ImportStatus>(ImportStatus.Idle)
    val status: StateFlow<ImportStatus> = _status.asStateFlow()

    /**
     * Stored values are clamped on load: minutes outside 1..180 move to the nearest bound, and any
     * interval outside 1..120, including a stored 0, becomes null.
     */
    private val _timer = MutableStateFlow(
        TimerChoice(
            minutes = prefs.getInt("minutes", 20).coerceIn(1, 180),
            opening = prefs.getBoolean("opening", true),
            intervalMinutes = prefs.getInt("interval", 0).takeIf { it in 1..120 },
            ending = prefs.getBoolean("ending", true),
        )
    )
    val timer: StateFlow<TimerChoice> = _timer.asStateFlow()

    fun setTimer(choice: TimerChoice) {
        // Only minutes is clamped here, so 0 becomes 1 and 500 becomes 180; intervalMinutes is
        // kept as given.
        val clamped = choice.copy(
            minutes = choice.minutes.coerceIn(1, 180),
        )
        _timer.value = clamped
        prefs.edit()
            .putInt("minutes", clamped.minutes)
            .putBoolean("opening", clamped.opening)
            .putInt("interval", clamped.intervalMinutes ?: 0)
            .putBoolean("ending", clamped.ending)
            .apply()
    }

    /** A file was picked: read its suggested name, then let the user fill metadata. */
    fun picked(uri: Uri, defaultCategory: String) {
        val app = getApplication<Application>()
        // A failed query or an empty cursor gives null, so the title falls back to an empty
        // string; for example, "Body_scan_v2.mp3" becomes "Body scan v2".
        val suggested = runCatching {
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
            ?.substringBeforeLast('.')?.replace('_', ' ')?.trim()?.take(Recording.MAX_TITLE).orEmpty()
        // Uses the language code of the first device locale, or "en" if that code is blank.
        val lang = app.resources.configuration.locales[0].language.ifBlank { "en" }
        _pending.value = PendingImport(uri, suggested, lang, defaultCategory)
        // Resets any earlier result so an old message is not shown over the new form; an import
        // still running keeps Working, the guard against a second one.
        _status.update { if (it == ImportStatus.Working) it else ImportStatus.Idle }
    }

    fun editPending(value: PendingImport) { _pending.value = value }

    fun cancelPending() { _pending.value = null }

    fun savePending() {
        val pendingImport = _pending.value ?: return
        // The status is the only guard against overlapping imports, and importPack checks the same
        // value.
        if (_status.value == ImportStatus.Working) return
        _status.value = ImportStatus.Working
        viewModelScope.launch {
            // The pending import is cleared only on success, so a failed import keeps the form
            // filled for retry; other exceptions fall back to their class name when they have no
            // message.
            _status.value = try {
                library.importFile(pendingImport.uri, pendingImport.title, pendingImport.language, pendingImport.category, pendingImport.description)
                _pending.value = null
                ImportStatus.AddedFile(pendingImport.title.trim())
            } catch (e: ImportException) {
                ImportStatus.Failed(e.message ?: "")
            } catch (e: Exception) {
                ImportStatus.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun importPack(uri: Uri) {
        if (_status.value == ImportStatus.Working) return
        _status.value = ImportStatus.Working
        viewModelScope.launch {
            _status.value = try {
                ImportStatus.Done(library.importPack(uri))
            } catch (e: ImportException) {
                ImportStatus.Failed(e.message ?: "")
            } catch (e: Exception) {
                ImportStatus.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun clearStatus() { _status.value = ImportStatus.Idle }

    fun setFavourite(id: String, favourite: Boolean) {
        viewModelScope.launch { dao.setFavourite(id, favourite) }
    }

    fun remove(id: String) {
        // The title is read before launching, so an unknown id or a list not yet loaded returns
        // without removing anything.
        val title = recordings.value?.firstOrNull { it.id == id }?.title ?: return
        viewModelScope.launch {
            // A thrown error or a false result leaves the status unchanged; only a true result
            // reports RemovedKept.
            if (runCatching { library.remove(id) }.getOrDefault(false)) {
                _status.value = ImportStatus.RemovedKept(title)
            }
        }
    }
}
