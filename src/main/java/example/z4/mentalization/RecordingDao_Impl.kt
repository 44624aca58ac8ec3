/*
 * Stores and reads three SQLite tables, `recordings`, `recording_revisions` and `listens`, through
 * Room's connection API. Entity objects are turned into bound statement parameters, and result
 * rows are turned back into entities. Writes go through adapters built once in init, or through
 * hand-written UPDATE and DELETE statements, and each runs in a read-write transaction through
 * performSuspending. One-shot reads run read-only without a transaction, while observers get Room
 * flows that re-run their SELECT whenever a write invalidates the named table. Every statement is
 * prepared for one call and closed in a finally block, so no statement outlives its connection
 * lambda.
 */
package example.z4.mentalization

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Only silences warnings and changes no runtime behaviour.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
	"REMOVAL", "ConstPropertyName", "ConvertSecondaryConstructorToPrimary", "EXTENSION_FUNCTION_SHADOWED_BY_MEMBER", "FunctionName", "LocalVariableName", "LocalVariableValName", "MemberVisibilityCanBePrivate", "NAME_SHADOWING", "NestedLambdaShadowedImplicitParameter", "ObjectPropertyName", "ObjectPropertyNaming", "PropertyName", "RedundantUnitReturnType", "RemoveRedundantQualifierName", "RemoveSingleExpressionStringTemplate", "UNNECESSARY_NOT_NULL_ASSERTION", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VALUE", "UnnecessaryVariable", "UnusedImport", "UnusedVariable", "UnusedVariable")
/**
 * Implements RecordingDao over one RoomDatabase. Its only state is the database reference plus
 * four statement adapters built once in init and reused on every call, so no per-call data is kept
 * between calls.
 */
public class RecordingDao_Impl(
	__db: RoomDatabase,
) : RecordingDao {
	/**
	 * Passed to every performSuspending and createFlow call; it supplies the connection and the
	 * table invalidation tracking that drives the flows.
	 */
	private val __db: RoomDatabase
	
	/**
	 * Uses INSERT OR ABORT, so a listen that breaks a uniqueness constraint on `listens` makes
	 * insertListen throw instead of replacing the stored row.
	 */
	private val __insertAdapterOfListenEntity: EntityInsertAdapter<ListenEntity>
	
	/**
	 * Binds the same columns the same way as the ABORT adapter, but uses INSERT OR IGNORE, so a
	 * conflicting row is skipped silently and the stored listen stays as it was.
	 */
	private val __ignoreAdapterOfListenEntity: EntityInsertAdapter<ListenEntity>
	
	/**
	 * The SQL is INSERT OR IGNORE, so a revision that conflicts with a stored row is skipped
	 * rather than replacing it or raising an error.
	 */
	private val __insertAdapterOfRecordingRevisionEntity:
			EntityInsertAdapter<RecordingRevisionEntity>
	
	/**
	 * Pairs an INSERT with an UPDATE keyed on id. Room's upsert tries the insert first and, when
	 * it hits a uniqueness conflict, runs the update instead, so save never creates a second row
	 * for the same id.
	 */
	private val __upsertAdapterOfRecordingEntity:
			EntityUpsertAdapter<RecordingEntity>
	/**
	 * Each adapter overrides createQuery for its SQL and bind for its parameters; placeholders are
	 * 1-based and the n-th one takes the n-th listed column.
	 */
	init {
		this.__db = __db
		// The column list and bind indexes 1 to 10 must stay in step: adding or reordering a
		// column means editing both the SQL string and bind, or values land in the wrong columns.
		this.__insertAdapterOfListenEntity = object : EntityInsertAdapter<ListenEntity>() {
			protected override fun createQuery(): String =
					"INSERT OR ABORT INTO `listens` (`id`,`kind`,`recordingId`,`revision`,`title`,`startedAtMs`,`endedAtMs`,`listenedMs`,`plannedMs`,`outcome`) VALUES (?,?,?,?,?,?,?,?,?,?)"
			
			// Each nullable field is tested and bound as SQL NULL when absent, so a null Kotlin
			// value is stored as NULL and comes back as null through the isNull checks in
			// observeListens and listens.
			protected override fun bind(statement: SQLiteStatement, entity: ListenEntity) {
				statement.bindText(1, entity.id)
				statement.bindText(2, entity.kind)
				val _tmpRecordingId: String? = entity.recordingId
				if (_tmpRecordingId == null) {
					statement.bindNull(3)
				} else {
					statement.bindText(3, _tmpRecordingId)
				}
				val _tmpRevision: Int? = entity.revision
				if (_tmpRevision == null) {
					statement.bindNull(4)
				} else {
					// Revision is widened from Int to Long for binding; reads narrow it back with
					// toInt(), which loses nothing for values written here.
					statement.bindLong(4, _tmpRevision.toLong())
				}
				statement.bindText(5, entity.title)
				statement.bindLong(6, entity.startedAtMs)
				val _tmpEndedAtMs: Long? = entity.endedAtMs
				if (_tmpEndedAtMs == null) {
					statement.bindNull(7)
				} else {
					statement.bindLong(7, _tmpEndedAtMs)
				}
				statement.bindLong(8, entity.listenedMs)
				statement.bindLong(9, entity.plannedMs)
				val _tmpOutcome: String? = entity.outcome
				if (_tmpOutcome == null) {
					statement.bindNull(10)
				} else {
					statement.bindText(10, _tmpOutcome)
				}
			}
		}
		// The bind body below must match the ABORT adapter's, or insertListen and ensureListen
		// would store the same entity differently.
		this.__ignoreAdapterOfListenEntity = object : EntityInsertAdapter<ListenEntity>() {
			protected override fun createQuery(): String =
					"INSERT OR IGNORE INTO `listens` (`id`,`kind`,`recordingId`,`revision`,`title`,`startedAtMs`,`endedAtMs`,`listenedMs`,`plannedMs`,`outcome`) VALUES (?,?,?,?,?,?,?,?,?,?)"
			
			protected override fun bind(statement: SQLiteStatement, entity: ListenEntity) {
				statement.bindText(1, entity.id)
				statement.bindText(2, entity.kind)
				val _tmpRecordingId: String? = entity.recordingId
				if (_tmpRecordingId == null) {
					statement.bindNull(3)
				} else {
					statement.bindText(3, _tmpRecordingId)
				}
				val _tmpRevision: Int? = entity.revision
				if (_tmpRevision == null) {
					statement.bindNull(4)
				} else {
					statement.bindLong(4, _tmpRevision.toLong())
				}
				statement.bindText(5, entity.title)
				statement.bindLong(6, entity.startedAtMs)
				val _tmpEndedAtMs: Long? = entity.endedAtMs
				if (_tmpEndedAtMs == null) {
					statement.bindNull(7)
				} else {
					statement.bindLong(7, _tmpEndedAtMs)
				}
				statement.bindLong(8, entity.listenedMs)
				statement.bindLong(9, entity.plannedMs)
				val _tmpOutcome: String? = entity.outcome
				if (_tmpOutcome == null) {
					statement.bindNull(10)
				} else {
					statement.bindText(10, _tmpOutcome)
				}
			}
		}
		this.__insertAdapterOfRecordingRevisionEntity = object :
				EntityInsertAdapter<RecordingRevisionEntity>() {
			// Thirteen columns: the same descriptive fields as `recordings`, but audioRemovedAtMs
			// takes the place of favourite, positionMs and lastPlayedAtMs.
			protected override fun createQuery(): String =
					"INSERT OR IGNORE INTO `recording_revisions` (`id`,`revision`,`title`,`description`,`language`,`category`,`durationMs`,`sha256`,`bytes`,`source`,`fileName`,`importedAtMs`,`audioRemovedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
			
			protected override fun bind(statement: SQLiteStatement, entity: RecordingRevisionEntity) {
				statement.bindText(1, entity.id)
				statement.bindLong(2, entity.revision.toLong())
				statement.bindText(3, entity.title)
				statement.bindText(4, entity.description)
				statement.bindText(5, entity.language)
				statement.bindText(6, entity.category)
				statement.bindLong(7, entity.durationMs)
				statement.bindText(8, entity.sha256)
				statement.bindLong(9, entity.bytes)
				statement.bindText(10, entity.source)
				statement.bindText(11, entity.fileName)
				statement.bindLong(12, entity.importedAtMs)
				// A null here is the state that markAudioRemoved looks for with IS NULL and the
				// state that restoreRevisionAudio puts a row back into.
				val _tmpAudioRemovedAtMs: Long? = entity.audioRemovedAtMs
				if (_tmpAudioRemovedAtMs == null) {
					statement.bindNull(13)
				} else {
					statement.bindLong(13, _tmpAudioRemovedAtMs)
				}
			}
		}
		// The first object is the insert half of the upsert and the second is the update half.
		this.__upsertAdapterOfRecordingEntity = EntityUpsertAdapter<RecordingEntity>(object :
				EntityInsertAdapter<RecordingEntity>() {
			// The INSERT has no conflict clause, so a duplicate key raises the constraint error
			// that lets the upsert adapter detect the conflict and switch to the update.
			protected override fun createQuery(): String =
					"INSERT INTO `recordings` (`id`,`revision`,`title`,`description`,`language`,`category`,`durationMs`,`sha256`,`bytes`,`source`,`fileName`,`importedAtMs`,`favourite`,`positionMs`,`lastPlayedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
			
			protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
				statement.bindText(1, entity.id)
				statement.bindLong(2, entity.revision.toLong())
				statement.bindText(3, entity.title)
				statement.bindText(4, entity.description)
				statement.bindText(5, entity.language)
				statement.bindText(6, entity.category)
				statement.bindLong(7, entity.durationMs)
				statement.bindText(8, entity.sha256)
				statement.bindLong(9, entity.bytes)
				statement.bindText(10, entity.source)
				statement.bindText(11, entity.fileName)
				statement.bindLong(12, entity.importedAtMs)
				// The boolean is stored as integer 1 or 0; reads treat any nonzero stored value as
				// true.
				val _tmp: Int = if (entity.favourite) 1 else 0
				statement.bindLong(13, _tmp.toLong())
				statement.bindLong(14, entity.positionMs)
				val _tmpLastPlayedAtMs: Long? = entity.lastPlayedAtMs
				if (_tmpLastPlayedAtMs == null) {
					statement.bindNull(15)
				} else {
					statement.bindLong(15, _tmpLastPlayedAtMs)
				}
			}
		}, object : EntityDeleteOrUpdateAdapter<RecordingEntity>() {
			// Every column is rewritten, including id. Setting id to itself is harmless because
			// the WHERE clause matches the same value.
			protected override fun createQuery(): String =
					"UPDATE `recordings` SET `id` = ?,`revision` = ?,`title` = ?,`description` = ?,`language` = ?,`category` = ?,`durationMs` = ?,`sha256` = ?,`bytes` = ?,`source` = ?,`fileName` = ?,`importedAtMs` = ?,`favourite` = ?,`positionMs` = ?,`lastPlayedAtMs` = ? WHERE `id` = ?"
			
			protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
				statement.bindText(1, entity.id)
				statement.bindLong(2, entity.revision.toLong())
				statement.bindText(3, entity.title)
				statement.bindText(4, entity.description)
				statement.bindText(5, entity.language)
				statement.bindText(6, entity.category)
				statement.bindLong(7, entity.durationMs)
				statement.bindText(8, entity.sha256)
				statement.bindLong(9, entity.bytes)
				statement.bindText(10, entity.source)
				statement.bindText(11, entity.fileName)
				statement.bindLong(12, entity.importedAtMs)
				val _tmp: Int = if (entity.favourite) 1 else 0
				statement.bindLong(13, _tmp.toLong())
				statement.bindLong(14, entity.positionMs)
				val _tmpLastPlayedAtMs: Long? = entity.lastPlayedAtMs
				if (_tmpLastPlayedAtMs == null) {
					statement.bindNull(15)
				} else {
					statement.bindLong(15, _tmpLastPlayedAtMs)
				}
				// Parameter 16 fills WHERE `id` = ?; it is the entity's own id, so the update
				// targets the row whose insert just conflicted.
				statement.bindText(16, entity.id)
			}
		})
	}
	
	/**
	 * Runs with isReadOnly false and inTransaction true; a conflicting row makes this suspend call
	 * throw instead of returning.
	 */
	public override suspend fun insertListen(value: ListenEntity): Unit = performSuspending(__db,
			false, true) { _connection ->
		__insertAdapterOfListenEntity.insert(_connection, value)
	}
	
	/**
	 * Can be called again with an already stored listen: when the row conflicts, the call stores
	 * nothing, keeps the existing values and raises no error.
	 */
	public override suspend fun ensureListen(value: ListenEntity): Unit = performSuspending(__db,
			false, true) { _connection ->
		__ignoreAdapterOfListenEntity.insert(_connection, value)
	}
	
	/**
	 * Returns nothing, so the caller cannot tell whether the revision was stored or ignored;
	 * revision(id, revision) shows what is actually in the table.
	 */
	public override suspend fun insertRevision(value: RecordingRevisionEntity): Unit =
			performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfRecordingRevisionEntity.insert(_connection, value)
	}
	
	/**
	 * Writes the whole row, so favourite, positionMs and lastPlayedAtMs take whatever values the
	 * passed entity holds. In contrast, savePosition and setFavourite each change only their own
	 * columns.
	 */
	public override suspend fun save(value: RecordingEntity): Unit = performSuspending(__db, false,
			true) { _connection ->
		__upsertAdapterOfRecordingEntity.upsert(_connection, value)
	}
	
	/**
	 * The returned flow re-queries and emits a fresh list each time Room marks `recordings` as
	 * changed; writes to `listens` or `recording_revisions` do not trigger it.
	 */
	public override fun observeAll(): Flow<List<RecordingEntity>> {
		// favourite DESC puts 1 before 0, and NOCASE then orders titles ignoring ASCII case. For
		// example, rows (beta, 0), (Alpha, 0) and (zeta, 1) come out as zeta, Alpha, beta. Rows
		// tied on both keys have no fixed order.
		val _sql: String = "SELECT * FROM recordings ORDER BY favourite DESC, title COLLATE NOCASE"
		// inTransaction is false, so each emission runs the query once without wrapping it in a
		// transaction.
		return createFlow(__db, false, arrayOf("recordings")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				// Column indexes are looked up by name once per query, not per row.
				// getColumnIndexOrThrow throws when a column is missing, so SELECT * must return
				// every field mapped below.
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
				val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
				val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
				val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
				val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
				val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
				val _columnIndexOfImportedAtMs: Int = getColumnIndexOrThrow(_stmt, "importedAtMs")
				val _columnIndexOfFavourite: Int = getColumnIndexOrThrow(_stmt, "favourite")
				val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
				val _columnIndexOfLastPlayedAtMs: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMs")
				val _result: MutableList<RecordingEntity> = mutableListOf()
				// Each step() moves to the next row and returns false after the last one, so an
				// empty table yields an empty list, never null.
				while (_stmt.step()) {
					val _item: RecordingEntity
					val _tmpId: String
					_tmpId = _stmt.getText(_columnIndexOfId)
					val _tmpRevision: Int
					// Read as a 64-bit integer and narrowed to Int; values written through this
					// class always fit.
					_tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpDescription: String
					_tmpDescription = _stmt.getText(_columnIndexOfDescription)
					val _tmpLanguage: String
					_tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
					val _tmpCategory: String
					_tmpCategory = _stmt.getText(_columnIndexOfCategory)
					val _tmpDurationMs: Long
					_tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
					val _tmpSha256: String
					_tmpSha256 = _stmt.getText(_columnIndexOfSha256)
					val _tmpBytes: Long
					_tmpBytes = _stmt.getLong(_columnIndexOfBytes)
					val _tmpSource: String
					_tmpSource = _stmt.getText(_columnIndexOfSource)
					val _tmpFileName: String
					_tmpFileName = _stmt.getText(_columnIndexOfFileName)
					val _tmpImportedAtMs: Long
					_tmpImportedAtMs = _stmt.getLong(_columnIndexOfImportedAtMs)
					val _tmpFavourite: Boolean
					val _tmp: Int
					// Any nonzero stored value becomes true and 0 becomes false, matching the 1/0
					// written by the adapters and setFavourite.
					_tmp = _stmt.getLong(_columnIndexOfFavourite).toInt()
					_tmpFavourite = _tmp != 0
					val _tmpPositionMs: Long
					_tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
					val _tmpLastPlayedAtMs: Long?
					if (_stmt.isNull(_columnIndexOfLastPlayedAtMs)) {
						_tmpLastPlayedAtMs = null
					} else {
						_tmpLastPlayedAtMs = _stmt.getLong(_columnIndexOfLastPlayedAtMs)
					}
					// Arguments are passed positionally, in the same order the columns were read
					// above.
					_item = RecordingEntity(_tmpId,_tmpRevision,_tmpTitle,_tmpDescription,_tmpLanguage,_tmpCategory,_tmpDurationMs,_tmpSha256,_tmpBytes,_tmpSource,_tmpFileName,_tmpImportedAtMs,_tmpFavourite,_tmpPositionMs,_tmpLastPlayedAtMs)
					_result.add(_item)
				}
				_result
			} finally {
				// Closing in finally releases the statement even when a column lookup or a read
				// throws.
				_stmt.close()
			}
		}
	}
	
	/**
	 * Runs read-only outside a transaction and returns the recording with this id, or null when
	 * there is none.
	 */
	public override suspend fun get(id: String): RecordingEntity? {
		val _sql: String = "SELECT * FROM recordings WHERE id = ?"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			// Declared before try; it numbers the single placeholder, the id in the WHERE clause.
			var _argIndex: Int = 1
			try {
				_stmt.bindText(_argIndex, id)
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
				val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
				val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
				val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
				val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
				val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
				val _columnIndexOfImportedAtMs: Int = getColumnIndexOrThrow(_stmt, "importedAtMs")
				val _columnIndexOfFavourite: Int = getColumnIndexOrThrow(_stmt, "favourite")
				val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
				val _columnIndexOfLastPlayedAtMs: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMs")
				val _result: RecordingEntity?
				if (_stmt.step()) {
					val _tmpId: String
					_tmpId = _stmt.getText(_columnIndexOfId)
					val _tmpRevision: Int
					_tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpDescription: String
					_tmpDescription = _stmt.getText(_columnIndexOfDescription)
					val _tmpLanguage: String
					_tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
					val _tmpCategory: String
					_tmpCategory = _stmt.getText(_columnIndexOfCategory)
					val _tmpDurationMs: Long
					_tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
					val _tmpSha256: String
					_tmpSha256 = _stmt.getText(_columnIndexOfSha256)
					val _tmpBytes: Long
					_tmpBytes = _stmt.getLong(_columnIndexOfBytes)
					val _tmpSource: String
					_tmpSource = _stmt.getText(_columnIndexOfSource)
					val _tmpFileName: String
					_tmpFileName = _stmt.getText(_columnIndexOfFileName)
					val _tmpImportedAtMs: Long
					_tmpImportedAtMs = _stmt.getLong(_columnIndexOfImportedAtMs)
					val _tmpFavourite: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfFavourite).toInt()
					_tmpFavourite = _tmp != 0
					val _tmpPositionMs: Long
					_tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
					val _tmpLastPlayedAtMs: Long?
					if (_stmt.isNull(_columnIndexOfLastPlayedAtMs)) {
						_tmpLastPlayedAtMs = null
					} else {
						_tmpLastPlayedAtMs = _stmt.getLong(_columnIndexOfLastPlayedAtMs)
					}
					_result = RecordingEntity(_tmpId,_tmpRevision,_tmpTitle,_tmpDescription,_tmpLanguage,_tmpCategory,_tmpDurationMs,_tmpSha256,_tmpBytes,_tmpSource,_tmpFileName,_tmpImportedAtMs,_tmpFavourite,_tmpPositionMs,_tmpLastPlayedAtMs)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Uses the same row mapping as observeAll but has no ORDER BY, so the list comes back in
	 * whatever order SQLite returns and callers must not rely on it.
	 */
	public override suspend fun all(): List<RecordingEntity> {
		val _sql: String = "SELECT * FROM recordings"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
				val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
				val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
				val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
				val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
				val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
				val _columnIndexOfImportedAtMs: Int = getColumnIndexOrThrow(_stmt, "importedAtMs")
				val _columnIndexOfFavourite: Int = getColumnIndexOrThrow(_stmt, "favourite")
				val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
				val _columnIndexOfLastPlayedAtMs: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMs")
				val _result: MutableList<RecordingEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: RecordingEntity
					val _tmpId: String
					_tmpId = _stmt.getText(_columnIndexOfId)
					val _tmpRevision: Int
					_tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpDescription: String
					_tmpDescription = _stmt.getText(_columnIndexOfDescription)
					val _tmpLanguage: String
					_tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
					val _tmpCategory: String
					_tmpCategory = _stmt.getText(_columnIndexOfCategory)
					val _tmpDurationMs: Long
					_tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
					val _tmpSha256: String
					_tmpSha256 = _stmt.getText(_columnIndexOfSha256)
					val _tmpBytes: Long
					_tmpBytes = _stmt.getLong(_columnIndexOfBytes)
					val _tmpSource: String
					_tmpSource = _stmt.getText(_columnIndexOfSource)
					val _tmpFileName: String
					_tmpFileName = _stmt.getText(_columnIndexOfFileName)
					val _tmpImportedAtMs: Long
					_tmpImportedAtMs = _stmt.getLong(_columnIndexOfImportedAtMs)
					val _tmpFavourite: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfFavourite).toInt()
					_tmpFavourite = _tmp != 0
					val _tmpPositionMs: Long
					_tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
					val _tmpLastPlayedAtMs: Long?
					if (_stmt.isNull(_columnIndexOfLastPlayedAtMs)) {
						_tmpLastPlayedAtMs = null
					} else {
						_tmpLastPlayedAtMs = _stmt.getLong(_columnIndexOfLastPlayedAtMs)
					}
					_item = RecordingEntity(_tmpId,_tmpRevision,_tmpTitle,_tmpDescription,_tmpLanguage,_tmpCategory,_tmpDurationMs,_tmpSha256,_tmpBytes,_tmpSource,_tmpFileName,_tmpImportedAtMs,_tmpFavourite,_tmpPositionMs,_tmpLastPlayedAtMs)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Emits the newest listens first and re-runs on every change to `listens`.
	 */
	public override fun observeListens(limit: Int): Flow<List<ListenEntity>> {
		// The limit is bound as a parameter. A limit of 20 returns at most the 20 most recent rows
		// by startedAtMs, 0 returns an empty list, and in SQLite a negative value removes the cap.
		val _sql: String = "SELECT * FROM listens ORDER BY startedAtMs DESC LIMIT ?"
		return createFlow(__db, false, arrayOf("listens")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				// Binding happens inside the flow block, so every re-query uses the limit captured
				// when observeListens was called.
				_stmt.bindLong(_argIndex, limit.toLong())
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
				val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
				val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
				val _columnIndexOfEndedAtMs: Int = getColumnIndexOrThrow(_stmt, "endedAtMs")
				val _columnIndexOfListenedMs: Int = getColumnIndexOrThrow(_stmt, "listenedMs")
				val _columnIndexOfPlannedMs: Int = getColumnIndexOrThrow(_stmt, "plannedMs")
				val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
				val _result: MutableList<ListenEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: ListenEntity
					val _tmpId: String
					_tmpId = _stmt.getText(_columnIndexOfId)
					val _tmpKind: String
					_tmpKind = _stmt.getText(_columnIndexOfKind)
					val _tmpRecordingId: String?
					if (_stmt.isNull(_columnIndexOfRecordingId)) {
						_tmpRecordingId = null
					} else {
						_tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
					}
					val _tmpRevision: Int?
					if (_stmt.isNull(_columnIndexOfRevision)) {
						_tmpRevision = null
					} else {
						_tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
					}
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpStartedAtMs: Long
					_tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
					val _tmpEndedAtMs: Long?
					if (_stmt.isNull(_columnIndexOfEndedAtMs)) {
						_tmpEndedAtMs = null
					} else {
						_tmpEndedAtMs = _stmt.getLong(_columnIndexOfEndedAtMs)
					}
					val _tmpListenedMs: Long
					_tmpListenedMs = _stmt.getLong(_columnIndexOfListenedMs)
					val _tmpPlannedMs: Long
					_tmpPlannedMs = _stmt.getLong(_columnIndexOfPlannedMs)
					val _tmpOutcome: String?
					if (_stmt.isNull(_columnIndexOfOutcome)) {
						_tmpOutcome = null
					} else {
						_tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
					}
					_item = ListenEntity(_tmpId,_tmpKind,_tmpRecordingId,_tmpRevision,_tmpTitle,_tmpStartedAtMs,_tmpEndedAtMs,_tmpListenedMs,_tmpPlannedMs,_tmpOutcome)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * A one-shot version of observeListens with the same SQL and mapping; the two must change
	 * together to return the same rows.
	 */
	public override suspend fun listens(limit: Int): List<ListenEntity> {
		val _sql: String = "SELECT * FROM listens ORDER BY startedAtMs DESC LIMIT ?"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, limit.toLong())
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
				val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
				val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
				val _columnIndexOfEndedAtMs: Int = getColumnIndexOrThrow(_stmt, "endedAtMs")
				val _columnIndexOfListenedMs: Int = getColumnIndexOrThrow(_stmt, "listenedMs")
				val _columnIndexOfPlannedMs: Int = getColumnIndexOrThrow(_stmt, "plannedMs")
				val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
				val _result: MutableList<ListenEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: ListenEntity
					val _tmpId: String
					_tmpId = _stmt.getText(_columnIndexOfId)
					val _tmpKind: String
					_tmpKind = _stmt.getText(_columnIndexOfKind)
					val _tmpRecordingId: String?
					if (_stmt.isNull(_columnIndexOfRecordingId)) {
						_tmpRecordingId = null
					} else {
						_tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
					}
					val _tmpRevision: Int?
					if (_stmt.isNull(_columnIndexOfRevision)) {
						_tmpRevision = null
					} else {
						_tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
					}
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpStartedAtMs: Long
					_tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
					val _tmpEndedAtMs: Long?
					if (_stmt.isNull(_columnIndexOfEndedAtMs)) {
						_tmpEndedAtMs = null
					} else {
						_tmpEndedAtMs = _stmt.getLong(_columnIndexOfEndedAtMs)
					}
					val _tmpListenedMs: Long
					_tmpListenedMs = _stmt.getLong(_columnIndexOfListenedMs)
					val _tmpPlannedMs: Long
					_tmpPlannedMs = _stmt.getLong(_columnIndexOfPlannedMs)
					val _tmpOutcome: String?
					if (_stmt.isNull(_columnIndexOfOutcome)) {
						_tmpOutcome = null
					} else {
						_tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
					}
					_item = ListenEntity(_tmpId,_tmpKind,_tmpRecordingId,_tmpRevision,_tmpTitle,_tmpStartedAtMs,_tmpEndedAtMs,_tmpListenedMs,_tmpPlannedMs,_tmpOutcome)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Looks up one snapshot by the pair of id and revision, and returns null when that pair is
	 * absent.
	 */
	public override suspend fun revision(id: String, revision: Int): RecordingRevisionEntity? {
		val _sql: String = "SELECT * FROM recording_revisions WHERE id = ? AND revision = ?"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			var _argIndex: Int = 1
			try {
				// Bind indexes follow the placeholder order: 1 is id and 2 is revision.
				_stmt.bindText(_argIndex, id)
				_argIndex = 2
				_stmt.bindLong(_argIndex, revision.toLong())
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
				val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
				val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
				val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
				val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
				val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
				val _columnIndexOfImportedAtMs: Int = getColumnIndexOrThrow(_stmt, "importedAtMs")
				val _columnIndexOfAudioRemovedAtMs: Int = getColumnIndexOrThrow(_stmt,
						"audioRemovedAtMs")
				val _result: RecordingRevisionEntity?
				if (_stmt.step()) {
					val _tmpId: String
					_tmpId = _stmt.getText(_columnIndexOfId)
					val _tmpRevision: Int
					_tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpDescription: String
					_tmpDescription = _stmt.getText(_columnIndexOfDescription)
					val _tmpLanguage: String
					_tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
					val _tmpCategory: String
					_tmpCategory = _stmt.getText(_columnIndexOfCategory)
					val _tmpDurationMs: Long
					_tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
					val _tmpSha256: String
					_tmpSha256 = _stmt.getText(_columnIndexOfSha256)
					val _tmpBytes: Long
					_tmpBytes = _stmt.getLong(_columnIndexOfBytes)
					val _tmpSource: String
					_tmpSource = _stmt.getText(_columnIndexOfSource)
					val _tmpFileName: String
					_tmpFileName = _stmt.getText(_columnIndexOfFileName)
					val _tmpImportedAtMs: Long
					_tmpImportedAtMs = _stmt.getLong(_columnIndexOfImportedAtMs)
					// audioRemovedAtMs is the only nullable revision column and the only one read
					// after an isNull check.
					val _tmpAudioRemovedAtMs: Long?
					if (_stmt.isNull(_columnIndexOfAudioRemovedAtMs)) {
						_tmpAudioRemovedAtMs = null
					} else {
						_tmpAudioRemovedAtMs = _stmt.getLong(_columnIndexOfAudioRemovedAtMs)
					}
					_result = RecordingRevisionEntity(_tmpId,_tmpRevision,_tmpTitle,_tmpDescription,_tmpLanguage,_tmpCategory,_tmpDurationMs,_tmpSha256,_tmpBytes,_tmpSource,_tmpFileName,_tmpImportedAtMs,_tmpAudioRemovedAtMs)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Returns every stored revision across all recordings, in no fixed order.
	 */
	public override suspend fun revisions(): List<RecordingRevisionEntity> {
		val _sql: String = "SELECT * FROM recording_revisions"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
				val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
				val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
				val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
				val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
				val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
				val _columnIndexOfImportedAtMs: Int = getColumnIndexOrThrow(_stmt, "importedAtMs")
				val _columnIndexOfAudioRemovedAtMs: Int = getColumnIndexOrThrow(_stmt,
						"audioRemovedAtMs")
				val _result: MutableList<RecordingRevisionEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: RecordingRevisionEntity
					val _tmpId: String
					_tmpId = _stmt.getText(_columnIndexOfId)
					val _tmpRevision: Int
					_tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpDescription: String
					_tmpDescription = _stmt.getText(_columnIndexOfDescription)
					val _tmpLanguage: String
					_tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
					val _tmpCategory: String
					_tmpCategory = _stmt.getText(_columnIndexOfCategory)
					val _tmpDurationMs: Long
					_tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
					val _tmpSha256: String
					_tmpSha256 = _stmt.getText(_columnIndexOfSha256)
					val _tmpBytes: Long
					_tmpBytes = _stmt.getLong(_columnIndexOfBytes)
					val _tmpSource: String
					_tmpSource = _stmt.getText(_columnIndexOfSource)
					val _tmpFileName: String
					_tmpFileName = _stmt.getText(_columnIndexOfFileName)
					val _tmpImportedAtMs: Long
					_tmpImportedAtMs = _stmt.getLong(_columnIndexOfImportedAtMs)
					val _tmpAudioRemovedAtMs: Long?
					if (_stmt.isNull(_columnIndexOfAudioRemovedAtMs)) {
						_tmpAudioRemovedAtMs = null
					} else {
						_tmpAudioRemovedAtMs = _stmt.getLong(_columnIndexOfAudioRemovedAtMs)
					}
					_item = RecordingRevisionEntity(_tmpId,_tmpRevision,_tmpTitle,_tmpDescription,_tmpLanguage,_tmpCategory,_tmpDurationMs,_tmpSha256,_tmpBytes,_tmpSource,_tmpFileName,_tmpImportedAtMs,_tmpAudioRemovedAtMs)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Reacts only to writes on `recording_revisions`, such as insertRevision, restoreRevisionAudio
	 * and markAudioRemoved.
	 */
	public override fun observeRevisions(): Flow<List<RecordingRevisionEntity>> {
		val _sql: String = "SELECT * FROM recording_revisions"
		return createFlow(__db, false, arrayOf("recording_revisions")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
				val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
				val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
				val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
				val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
				val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
				val _columnIndexOfImportedAtMs: Int = getColumnIndexOrThrow(_stmt, "importedAtMs")
				val _columnIndexOfAudioRemovedAtMs: Int = getColumnIndexOrThrow(_stmt,
						"audioRemovedAtMs")
				val _result: MutableList<RecordingRevisionEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: RecordingRevisionEntity
					val _tmpId: String
					_tmpId = _stmt.getText(_columnIndexOfId)
					val _tmpRevision: Int
					_tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpDescription: String
					_tmpDescription = _stmt.getText(_columnIndexOfDescription)
					val _tmpLanguage: String
					_tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
					val _tmpCategory: String
					_tmpCategory = _stmt.getText(_columnIndexOfCategory)
					val _tmpDurationMs: Long
					_tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
					val _tmpSha256: String
					_tmpSha256 = _stmt.getText(_columnIndexOfSha256)
					val _tmpBytes: Long
					_tmpBytes = _stmt.getLong(_columnIndexOfBytes)
					val _tmpSource: String
					_tmpSource = _stmt.getText(_columnIndexOfSource)
					val _tmpFileName: String
					_tmpFileName = _stmt.getText(_columnIndexOfFileName)
					val _tmpImportedAtMs: Long
					_tmpImportedAtMs = _stmt.getLong(_columnIndexOfImportedAtMs)
					val _tmpAudioRemovedAtMs: Long?
					if (_stmt.isNull(_columnIndexOfAudioRemovedAtMs)) {
						_tmpAudioRemovedAtMs = null
					} else {
						_tmpAudioRemovedAtMs = _stmt.getLong(_columnIndexOfAudioRemovedAtMs)
					}
					_item = RecordingRevisionEntity(_tmpId,_tmpRevision,_tmpTitle,_tmpDescription,_tmpLanguage,_tmpCategory,_tmpDurationMs,_tmpSha256,_tmpBytes,_tmpSource,_tmpFileName,_tmpImportedAtMs,_tmpAudioRemovedAtMs)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Deletes by id in a write transaction; an unknown id changes nothing and raises no error. The
	 * statement names only the `recordings` table.
	 */
	public override suspend fun delete(id: String) {
		val _sql: String = "DELETE FROM recordings WHERE id = ?"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			var _argIndex: Int = 1
			try {
				_stmt.bindText(_argIndex, id)
				// A single step() runs the DELETE. No changed-row count is read, so the caller
				// cannot tell whether a row was removed.
				_stmt.step()
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Changes only the favourite flag and leaves every other column as stored; the flag is written
	 * as 1 or 0, like the adapters write it.
	 */
	public override suspend fun setFavourite(id: String, favourite: Boolean) {
		val _sql: String = "UPDATE recordings SET favourite = ? WHERE id = ?"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			var _argIndex: Int = 1
			val _tmp: Int = if (favourite) 1 else 0
			try {
				_stmt.bindLong(_argIndex, _tmp.toLong())
				_argIndex = 2
				_stmt.bindText(_argIndex, id)
				_stmt.step()
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * The extra revision test means that when the stored row already carries a different revision,
	 * nothing is updated. No count is returned, so that case passes silently.
	 */
	public override suspend fun savePosition(
		id: String,
		revision: Int,
		positionMs: Long,
		atMs: Long,
	) {
		val _sql: String =
				"UPDATE recordings SET positionMs = ?, lastPlayedAtMs = ? WHERE id = ? AND revision = ?"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			var _argIndex: Int = 1
			try {
				// The bind order follows the SQL: positionMs, then atMs for lastPlayedAtMs, then
				// the id and revision of the WHERE clause.
				_stmt.bindLong(_argIndex, positionMs)
				_argIndex = 2
				_stmt.bindLong(_argIndex, atMs)
				_argIndex = 3
				_stmt.bindText(_argIndex, id)
				_argIndex = 4
				_stmt.bindLong(_argIndex, revision.toLong())
				_stmt.step()
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Updates listenedMs only while the listen is open; once finish or closeOpen has set
	 * endedAtMs, later progress calls change nothing.
	 */
	public override suspend fun progress(id: String, listenedMs: Long) {
		val _sql: String = "UPDATE listens SET listenedMs = ? WHERE id = ? AND endedAtMs IS NULL"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			var _argIndex: Int = 1
			try {
				_stmt.bindLong(_argIndex, listenedMs)
				_argIndex = 2
				_stmt.bindText(_argIndex, id)
				_stmt.step()
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Closes an open listen and returns how many rows changed. It returns 1 on the first call for
	 * an open id, and 0 when the id is unknown or the listen has already ended, so a second finish
	 * cannot overwrite the first outcome.
	 */
	public override suspend fun finish(
		id: String,
		listenedMs: Long,
		endedAtMs: Long,
		outcome: String,
	): Int {
		val _sql: String =
				"UPDATE listens SET listenedMs = ?, endedAtMs = ?, outcome = ? WHERE id = ? AND endedAtMs IS NULL"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			var _argIndex: Int = 1
			try {
				_stmt.bindLong(_argIndex, listenedMs)
				_argIndex = 2
				_stmt.bindLong(_argIndex, endedAtMs)
				_argIndex = 3
				_stmt.bindText(_argIndex, outcome)
				_argIndex = 4
				_stmt.bindText(_argIndex, id)
				_stmt.step()
				// getTotalChangedRows reads SQLite's change count for this connection. It has to
				// be read right after step() and before any other write on the connection, or it
				// would report that other statement.
				getTotalChangedRows(_connection)
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Ends every open listen at once, setting endedAtMs to nowMs and outcome to 'INTERRUPTED'
	 * while keeping each row's last listenedMs. It returns the count, for example 3 when three
	 * listens were open and 0 when none were.
	 */
	public override suspend fun closeOpen(nowMs: Long): Int {
		val _sql: String =
				"UPDATE listens SET endedAtMs = ?, outcome = 'INTERRUPTED' WHERE endedAtMs IS NULL"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			var _argIndex: Int = 1
			try {
				_stmt.bindLong(_argIndex, nowMs)
				_stmt.step()
				getTotalChangedRows(_connection)
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Clears audioRemovedAtMs and sets a new fileName only when the stored sha256 equals the given
	 * one, so audio with a different hash is not attached. The WHERE clause does not test
	 * audioRemovedAtMs, so a revision whose audio was never marked removed is updated too.
	 */
	public override suspend fun restoreRevisionAudio(
		id: String,
		revision: Int,
		sha256: String,
		fileName: String,
	): Int {
		val _sql: String =
				"UPDATE recording_revisions SET audioRemovedAtMs = NULL, fileName = ? WHERE id = ? AND revision = ? AND sha256 = ?"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			var _argIndex: Int = 1
			try {
				// fileName is bound first because it is the SET value; id, revision and sha256
				// then fill the WHERE clause in order.
				_stmt.bindText(_argIndex, fileName)
				_argIndex = 2
				_stmt.bindText(_argIndex, id)
				_argIndex = 3
				_stmt.bindLong(_argIndex, revision.toLong())
				_argIndex = 4
				_stmt.bindText(_argIndex, sha256)
				_stmt.step()
				// Returns the number of rows changed; 0 means id, revision or sha256 did not
				// match.
				getTotalChangedRows(_connection)
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Stamps the removal time only on a revision not already marked. The IS NULL guard keeps the
	 * first timestamp, so a repeat call returns 0 and leaves the stored time unchanged.
	 */
	public override suspend fun markAudioRemoved(
		id: String,
		revision: Int,
		atMs: Long,
	): Int {
		val _sql: String =
				"UPDATE recording_revisions SET audioRemovedAtMs = ? WHERE id = ? AND revision = ? AND audioRemovedAtMs IS NULL"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			var _argIndex: Int = 1
			try {
				_stmt.bindLong(_argIndex, atMs)
				_argIndex = 2
				_stmt.bindText(_argIndex, id)
				_argIndex = 3
				_stmt.bindLong(_argIndex, revision.toLong())
				_stmt.step()
				// A nonzero result means this call set the mark; 0 means the pair is absent or was
				// already marked.
				getTotalChangedRows(_connection)
			} finally {
				_stmt.close()
			}
		}
	}
	
	/**
	 * Lists no type converters, because every mapped column is a String, Long, Int or Boolean
	 * handled directly by the bind and read code.
	 */
	public companion object {
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
