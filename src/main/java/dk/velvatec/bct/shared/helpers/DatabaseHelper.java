/*
 * Stores the app's sessions, steps, templates, settings, run logs and a cached media index in one
 * SQLite database through Android's SQLiteOpenHelper. Every table has a pair of helpers: one turns
 * a model object into ContentValues for writes, and one rebuilds the object from a Cursor row by
 * column name. A session is kept as two rows: a base row whose basesessionid is 0, and the listed
 * row whose basesessionid points at it. Steps created with alsoForBaseSession are written to both
 * rows, with the heat pause at sequence number 0 and the playable sequence at 1 and up. onCreate
 * builds the schema and seeds a pause template, the settings row, an interval template and six
 * sample sessions, and onUpgrade brings older files forward by running the upgradeTo steps in
 * ascending order. Seeding and upgrade code works only through the SQLiteDatabase handed to it,
 * because SQLiteOpenHelper refuses to open itself again from inside onCreate or onUpgrade.
 */
package dk.velvatec.bct.shared.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.LongSparseArray;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.AudioEngineType;
import dk.velvatec.bct.shared.enums.HeatType;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.enums.SortOrder;
import dk.velvatec.bct.shared.enums.TemplateType;
import dk.velvatec.bct.shared.model.Constants;
import dk.velvatec.bct.shared.model.Log;
import dk.velvatec.bct.shared.model.LogSong;
import dk.velvatec.bct.shared.model.LogStep;
import dk.velvatec.bct.shared.model.Media;
import dk.velvatec.bct.shared.model.PlayerItem;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Song;
import dk.velvatec.bct.shared.model.Step;
import dk.velvatec.bct.shared.model.Template;

import java.util.ArrayList;

/**
 * One instance wraps the file named by DATABASE_NAME. Each method fetches the database from the
 * helper again, but SQLiteOpenHelper keeps the opened database and hands back the same one, so
 * these per-call fetches do not reopen the file.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class DatabaseHelper extends SQLiteOpenHelper {
    // SQLiteOpenHelper compares this number with the one stored in the file and calls onUpgrade
    // when the file's number is lower. A schema change therefore needs a higher value here, a
    // matching upgradeTo step chained in onUpgrade, and the same change in the CREATE strings used
    // for fresh installs. A file carrying a higher number reaches the default onDowngrade, which
    // fails with an exception.
    private static final int DATABASE_VERSION = 207;
    private static final String DATABASE_NAME = "BCT.db";

    // Step rows belong to a session through sessionid and to a template through templateid. Fields
    // that createStep leaves at -1 or at the text <TEMPLATE> hold a marker instead of a value of
    // the step's own.
    private static final String TABLE_STEP = "step";
    private static final String KEY_ID = "_id";
    private static final String KEY_SESSION_ID = "sessionid";
    private static final String KEY_SEQUENCE_NO = "sequenceno";
    private static final String KEY_NAME = "name";
    private static final String KEY_ABBREVIATION = "abbreviation";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_FADE_DURATION = "fadeduration";
    private static final String KEY_TEMPO_TOLERANCE = "tempotolerance";
    private static final String KEY_TEMPO_ADJUSTMENT = "tempoadjustment";
    private static final String KEY_HEATS = "heats";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_TEMPLATE_ID = "templateid";
    private static final String KEY_MEDIA = "media";
    private static final String KEY_MEDIA_TYPE = "mediatype";
    private static final String KEY_MIN_BPM = "minbpm";
    private static final String KEY_MAX_BPM = "maxbpm";
    private static final String KEY_MIN_MPM = "minmpm";
    private static final String KEY_MAX_MPM = "maxmpm";
    // Column order in these CREATE strings does not match files built by onUpgrade, where ALTER
    // TABLE appends columns at the end. Every read goes through getColumnIndex by name, so the
    // order never matters. BOOL is not a native SQLite type, but SQLite accepts the name and
    // stores the 1 and 0 that ContentValues writes for Java booleans.
    private static final String CREATE_TABLE_STEP = "CREATE TABLE " + TABLE_STEP + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_ABBREVIATION + " TEXT, " +
            KEY_DURATION + " INTEGER, " +
            KEY_ENABLED + " BOOL, " +
            KEY_FADE_DURATION + " INTEGER, " +
            KEY_MAX_BPM + " INTEGER, " +
            KEY_MAX_MPM + " INTEGER, " +
            KEY_MEDIA + " TEXT, " +
            KEY_MEDIA_TYPE + " INTEGER, " +
            KEY_MIN_BPM + " INTEGER, " +
            KEY_MIN_MPM + " INTEGER, " +
            KEY_NAME + " TEXT, " +
            KEY_SEQUENCE_NO + " INTEGER, " +
            KEY_SESSION_ID + " INTEGER, " +
            KEY_TEMPLATE_ID + " INTEGER, " +
            KEY_TEMPO_TOLERANCE + " INTEGER," +
            KEY_TEMPO_ADJUSTMENT + " INTEGER, " +
            KEY_HEATS + " INTEGER)";

    // Templates carry the same duration, tempo and media fields as steps, plus a template name and
    // a type code. The private createTemplate fills the BPM bounds by multiplying the MPM bounds
    // by a ratio.
    private static final String TABLE_TEMPLATE = "template";
    private static final String KEY_TEMPLATE_NAME = "templatename";
    private static final String KEY_TEMPLATE_TYPE = "templatetype";
    private static final String CREATE_TABLE_TEMPLATE = "CREATE TABLE " + TABLE_TEMPLATE + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_ABBREVIATION + " TEXT, " +
            KEY_DURATION + " INTEGER, " +
            KEY_FADE_DURATION + " INTEGER, " +
            KEY_MAX_BPM + " INTEGER, " +
            KEY_MAX_MPM + " INTEGER, " +
            KEY_MEDIA + " TEXT, " +
            KEY_MEDIA_TYPE + " INTEGER, " +
            KEY_MIN_BPM + " INTEGER, " +
            KEY_MIN_MPM + " INTEGER, " +
            KEY_NAME + " TEXT, " +
            KEY_TEMPLATE_NAME + " TEXT, " +
            KEY_TEMPLATE_TYPE + " INTEGER, " +
            KEY_TEMPO_TOLERANCE + " INTEGER," +
            KEY_TEMPO_ADJUSTMENT + " INTEGER, " +
            KEY_HEATS + " INTEGER)";

    // Each session occupies two rows: a base row with basesessionid 0, and the listed row whose
    // basesessionid holds the base row's _id. getSessionList and getSessionCount only look at rows
    // with basesessionid above 0, so base rows never show up in lists.
    private static final String TABLE_SESSION = "session";
    private static final String KEY_DANCE_DURATION = "danceduration";
    private static final String KEY_DANCE_DURATION_OFFSET = "dancedurationoffset";
    private static final String KEY_DANCE_DURATION_VARIANCE = "dancedurationvariance";
    private static final String KEY_FADE_DURATION_OFFSET = "fadedurationoffset";
    private static final String KEY_INDIVIDUAL_DURATIONS = "individualdurations";
    private static final String KEY_INDIVIDUAL_HEATS = "individualheats";
    private static final String KEY_INDIVIDUAL_TEMPI = "individualtempi";
    private static final String KEY_INTERVAL_DURATION = "intervalduration";
    private static final String KEY_INTERVAL_DURATION_OFFSET = "intervaldurationoffset";
    private static final String KEY_MOST_RECENT_START = "mostrecentstart";
    private static final String KEY_PAUSE_DURATION = "pauseduration";
    private static final String KEY_PAUSE_DURATION_OFFSET = "pausedurationoffset";
    private static final String KEY_PAUSE_DURATION_VARIANCE = "pausedurationvariance";
    private static final String KEY_RANDOM_DURATIONS = "randomdurations";
    private static final String KEY_SEQUENCE_REPETITIONS = "sequencerepetitions";
    private static final String KEY_SESSION_CHANGED = "sessionchanged";
    private static final String KEY_SESSION_NAME = "sessionname";
    private static final String KEY_SHUFFLE_SEQUENCE = "shufflesequence";
    private static final String KEY_BASE_SESSION_ID = "basesessionid";
    private static final String CREATE_TABLE_SESSION = "CREATE TABLE " + TABLE_SESSION + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_BASE_SESSION_ID + " INTEGER, " +
            KEY_DANCE_DURATION + " INTEGER, " +
            KEY_DANCE_DURATION_OFFSET + " INTEGER, " +
            KEY_DANCE_DURATION_VARIANCE + " INTEGER, " +
            KEY_FADE_DURATION + " INTEGER, " +
            KEY_FADE_DURATION_OFFSET + " INTEGER, " +
            KEY_HEATS + " INTEGER, " +
            KEY_INDIVIDUAL_DURATIONS + " BOOL, " +
            KEY_INDIVIDUAL_TEMPI + " BOOL, " +
            KEY_INTERVAL_DURATION + " INTEGER, " +
            KEY_INTERVAL_DURATION_OFFSET + " INTEGER, " +
            KEY_MOST_RECENT_START + " INTEGER, " +
            KEY_PAUSE_DURATION + " INTEGER, " +
            KEY_PAUSE_DURATION_OFFSET + " INTEGER, " +
            KEY_PAUSE_DURATION_VARIANCE + " INTEGER, " +
            KEY_RANDOM_DURATIONS + " BOOL, " +
            KEY_SEQUENCE_REPETITIONS + " INTEGER, " +
            KEY_SESSION_CHANGED + " BOOL, " +
            KEY_SESSION_NAME + " TEXT, " +
            KEY_TEMPO_ADJUSTMENT + " INTEGER, " +
            KEY_INDIVIDUAL_HEATS + " BOOL, " +
            KEY_SEQUENCE_NO + " INTEGER, " +
            KEY_SHUFFLE_SEQUENCE + " BOOL)";

    // The settings table is treated as holding a single row. createSettings inserts it,
    // getSettings reads the first row it finds, and updateSettings rewrites every row.
    private static final String KEY_HEAT_TYPE = "heattype";
    private static final String KEY_LICENSED_DEVICE_ID = "licenseddeviceid";
    private static final String TABLE_SETTINGS = "settings";
    private static final String KEY_MEDIA_FOLDER = "mediafolder";
    private static final String KEY_PROMPT_FOR_REVIEW = "promptforreview";
    private static final String KEY_SESSION_COUNT = "sessioncount";
    private static final String KEY_SHOW_HEATS = "showheats";
    private static final String KEY_SHOW_HELP = "showhelp";
    private static final String KEY_SHOW_INDIVIDUAL_DURATIONS = "showindividualdurations";
    private static final String KEY_SHOW_INDIVIDUAL_HEATS = "showindividualheats";
    private static final String KEY_SHOW_INDIVIDUAL_TEMPI = "showindividualtempi";
    private static final String KEY_SHOW_LOG = "showlog";
    private static final String KEY_SHOW_RANDOM_DURATIONS = "showrandomdurations";
    private static final String KEY_SHOW_SEQUENCE_REPETITIONS = "showsequencerepetitions";
    private static final String KEY_SHOW_TEMPLATES = "showtemplates";
    private static final String KEY_SHOW_TEMPO_TOLERANCES = "showtempotolerances";
    private static final String KEY_TEMPO_MEASURING_UNIT = "tempomeasuringunit";
    private static final String KEY_HEAT_PAUSE_TEMPLATE_ID = "heatpausetemplateid";
    private static final String KEY_COLOR_MODE = "colormode";
    private static final String KEY_SESSION_SORT_ORDER = "sessionsortorder";
    private static final String KEY_AUDIO_ENGINE_TYPE = "audioenginetype";
    private static final String CREATE_TABLE_SETTINGS = "CREATE TABLE " + TABLE_SETTINGS + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_HEAT_PAUSE_TEMPLATE_ID + " INTEGER, " +
            KEY_HEAT_TYPE + " INTEGER, " +
            KEY_LICENSED_DEVICE_ID + " TEXT, " +
            KEY_PROMPT_FOR_REVIEW + " BOOL, " +
            KEY_SESSION_COUNT + " INTEGER, " +
            KEY_SHOW_HEATS + " BOOL, " +
            KEY_SHOW_HELP + " BOOL, " +
            KEY_SHOW_INDIVIDUAL_DURATIONS + " BOOL, " +
            KEY_SHOW_INDIVIDUAL_TEMPI + " BOOL, " +
            KEY_SHOW_LOG + " BOOL, " +
            KEY_SHOW_RANDOM_DURATIONS + " BOOL, " +
            KEY_SHOW_SEQUENCE_REPETITIONS + " BOOL, " +
            KEY_SHOW_TEMPLATES + " BOOL, " +
            KEY_SHOW_TEMPO_TOLERANCES + " BOOL, " +
            KEY_TEMPO_MEASURING_UNIT + " INTEGER, " +
            KEY_MEDIA_FOLDER + " TEXT, " +
            KEY_SHOW_INDIVIDUAL_HEATS + " BOOL, " +
            KEY_COLOR_MODE + " INTEGER, " +
            KEY_SESSION_SORT_ORDER + " INTEGER, " +
            KEY_AUDIO_ENGINE_TYPE + " INTEGER)";

    // These keys serve the media cache and also the three log tables below. The media table is
    // keyed by mediaid, the id taken from the device media store, and its CREATE statement
    // declares no _id column, unlike every other table here.
    private static final String TABLE_MEDIA = "media";
    private static final String KEY_MEDIA_ID = "mediaid";
    private static final String KEY_MEDIA_FILE_PATH = "mediafilepath";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ARTIST = "artist";
    private static final String KEY_ALBUM = "album";
    private static final String KEY_GENRE = "genre";
    private static final String KEY_TEMPO = "tempo";
    private static final String KEY_MIME_TYPE = "mimetype";
    private static final String KEY_SAMPLE_RATE = "samplerate";
    private static final String KEY_DURATION_TEXT = "durationtext";
    private static final String KEY_INTERVAL_DURATION_TEXT = "intervaldurationtext";
    private static final String KEY_PAUSE_DURATION_TEXT = "pausedurationtext";
    private static final String KEY_MEDIA_TEXT = "mediatext";
    private static final String KEY_STEP_TEXT = "steptext";
    private static final String KEY_TEMPO_TEXT = "tempotext";
    private static final String KEY_SEQUENCE = "sequence";
    private static final String KEY_LOG_DATE = "logdate";
    private static final String KEY_NOTE = "note";
    private static final String KEY_DANCE_DURATION_TEXT = "dancedurationtext";
    // Logs form a three-level tree: log rows; logstep rows that point to their log through logid;
    // and logsong rows that point to their log step through logstepid. No foreign keys are
    // declared, so deleteLog removes the tree by hand, from the bottom up.
    private static final String TABLE_LOG = "log";
    private static final String CREATE_TABLE_LOG = "CREATE TABLE " + TABLE_LOG + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_DANCE_DURATION_TEXT + " TEXT, " +
            KEY_HEATS + " INTEGER, " +
            KEY_INTERVAL_DURATION_TEXT + " TEXT, " +
            KEY_LOG_DATE + " INTEGER, " +
            KEY_NOTE + " TEXT, " +
            KEY_PAUSE_DURATION_TEXT + " TEXT, " +
            KEY_SEQUENCE + " TEXT, " +
            KEY_SEQUENCE_REPETITIONS + " INTEGER, " +
            KEY_SESSION_NAME + " TEXT, " +
            KEY_TEMPO_ADJUSTMENT + " INTEGER)";

    private static final String KEY_LOG_ID = "logid";
    private static final String TABLE_LOG_STEP = "logstep";
    private static final String CREATE_TABLE_LOG_STEP = "CREATE TABLE " + TABLE_LOG_STEP + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_DURATION_TEXT + " TEXT, " +
            KEY_LOG_ID + " INTEGER, " +
            KEY_MEDIA_TEXT + " TEXT, " +
            KEY_SEQUENCE_NO + " INTEGER, " +
            KEY_STEP_TEXT + " TEXT, " +
            KEY_TEMPO_TEXT + " TEXT)";

    private static final String KEY_LOG_STEP_ID = "logstepid";
    private static final String TABLE_LOG_SONG = "logsong";
    private static final String CREATE_TABLE_LOG_SONG = "CREATE TABLE " + TABLE_LOG_SONG + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_ARTIST + " TEXT, " +
            KEY_DURATION_TEXT + " TEXT, " +
            KEY_LOG_STEP_ID + " INTEGER, " +
            KEY_SEQUENCE_NO + " INTEGER, " +
            KEY_TEMPO_TEXT + " TEXT, " +
            KEY_TITLE + " TEXT)";

    // Cached collections such as folders, playlists or genres are stored by type.
    // getMediaCollection finds a folder by its title and any other type by its mediaid.
    private static final String TABLE_MEDIA_COLLECTION = "mediacollection";
    private static final String KEY_NUMBER_OF_SONGS = "numberofsongs";
    private static final String CREATE_TABLE_MEDIA_COLLECTION = "CREATE TABLE " + TABLE_MEDIA_COLLECTION + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_MEDIA_ID + " INTEGER, " +
            KEY_MEDIA_TYPE + " INTEGER, " +
            KEY_TITLE + " TEXT, " +
            KEY_NUMBER_OF_SONGS + " INTEGER)";

    private static final String CREATE_TABLE_MEDIA = "CREATE TABLE " + TABLE_MEDIA + " (" +
            KEY_MEDIA_ID + " INTEGER, " +
            KEY_MEDIA_FILE_PATH + " TEXT, " +
            KEY_TITLE + " TEXT, " +
            KEY_ARTIST + " TEXT, " +
            KEY_ALBUM + " TEXT, " +
            KEY_GENRE + " TEXT, " +
            KEY_DURATION + " INTEGER, " +
            KEY_TEMPO + " INTEGER, " +
            KEY_MIME_TYPE + " TEXT, " +
            KEY_SAMPLE_RATE + " INTEGER)";

    // A null cursor factory makes SQLite use its default cursors. The file is not opened or
    // created here but on the first getReadableDatabase or getWritableDatabase call.
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Returns the schema number as text, for example "207", so callers can show it without knowing
    // the constant.
    String getDatabaseVersion() {
        return String.valueOf(DATABASE_VERSION);
    }

    // Runs only when no database file exists yet, inside the transaction SQLiteOpenHelper opens
    // for it. All nine tables must exist before createInitialData runs, because the seeding writes
    // templates, settings, sessions and steps through this same db handle.
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_LOG);
        db.execSQL(CREATE_TABLE_LOG_SONG);
        db.execSQL(CREATE_TABLE_LOG_STEP);
        db.execSQL(CREATE_TABLE_MEDIA);
        db.execSQL(CREATE_TABLE_MEDIA_COLLECTION);
        db.execSQL(CREATE_TABLE_SESSION);
        db.execSQL(CREATE_TABLE_SETTINGS);
        db.execSQL(CREATE_TABLE_STEP);
        db.execSQL(CREATE_TABLE_TEMPLATE);
        createInitialData(db);
    }

    // On Android 9 (API 28) and later, SQLiteOpenHelper may open databases with write-ahead
    // logging. This call turns that off on those releases and leaves earlier releases unchanged.
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            db.disableWriteAheadLogging();
        }
    }

    // Each step is guarded by the old version alone, so every step above the file's version runs,
    // in order. For example, a file at 203 runs upgradeTo204 through upgradeTo207, and a file at
    // 199 or lower runs all eight. The order matters because later steps alter tables that
    // upgradeTo200 creates, such as the media table altered in upgradeTo207. newVersion is never
    // consulted.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 200) upgradeTo200(db);
        if (oldVersion < 201) upgradeTo201(db);
        if (oldVersion < 202) upgradeTo202(db);
        if (oldVersion < 203) upgradeTo203(db);
        if (oldVersion < 204) upgradeTo204(db);
        if (oldVersion < 205) upgradeTo205(db);
        if (oldVersion < 206) upgradeTo206(db);
        if (oldVersion < 207) upgradeTo207(db);
    }

    // Log

    private ContentValues getContentValuesFromLog(Log log) {
        // Maps every log column except _id. The same values therefore serve insert, where SQLite
        // assigns _id, and updateLog, where the id goes into the WHERE clause instead. Log here is
        // the app's model class, not android.util.Log.
        ContentValues values = new ContentValues();
        values.put(KEY_DANCE_DURATION_TEXT, log.getDanceDurationText());
        values.put(KEY_HEATS, log.getHeats());
        values.put(KEY_INTERVAL_DURATION_TEXT, log.getIntervalDurationText());
        values.put(KEY_LOG_DATE, log.getLogDate());
        values.put(KEY_NOTE, log.getNote());
        values.put(KEY_PAUSE_DURATION_TEXT, log.getPauseDurationText());
        values.put(KEY_SEQUENCE, log.getSequence());
        values.put(KEY_SEQUENCE_REPETITIONS, log.getSequenceRepetitions());
        values.put(KEY_SESSION_NAME, log.getSessionName());
        values.put(KEY_TEMPO_ADJUSTMENT, log.getTempoAdjustment());
        return values;
    }

    // Reads whatever row the cursor is positioned on, so callers must have moved it with
    // moveToFirst or moveToNext first. The null check covers only a missing cursor; an empty
    // cursor is not caught here.
    private Log getLogFromCursor(Cursor cursor) {
        return cursor == null ? null : new Log(
                getLong(cursor, KEY_ID),
                getString(cursor, KEY_DANCE_DURATION_TEXT),
                getInt(cursor, KEY_HEATS),
                getString(cursor, KEY_INTERVAL_DURATION_TEXT),
                getLong(cursor, KEY_LOG_DATE),
                getString(cursor, KEY_NOTE),
                getString(cursor, KEY_PAUSE_DURATION_TEXT),
                getString(cursor, KEY_SEQUENCE),
                getInt(cursor, KEY_SEQUENCE_REPETITIONS),
                getString(cursor, KEY_SESSION_NAME),
                getInt(cursor, KEY_TEMPO_ADJUSTMENT));
    }

    // Inserts through the private overload and then reads the row back, so the returned Log
    // carries the _id that SQLite assigned. If the insert fails, SQLiteDatabase.insert returns -1,
    // no row has that id, and the result is null.
    @SuppressWarnings("UnusedReturnValue")
    Log createLog(Session session, long logDate) {
        return getLogById(createLog(getWritableDatabase(), session, logDate));
    }

    // Stores the session's state as finished display text, so later edits to the session do not
    // change existing logs. Each text field is built as a localized label, a colon and a space,
    // then the helper's formatted value; the dance field, for example, is the dance string, ": ",
    // then DurationHelper's dance duration text.
    private long createLog(SQLiteDatabase db, Session session, long logDate) {
        Context context = SharedApplication.getContext();
        Settings settings = Settings.getInstance();
        // Heats and sequence repetitions are logged as 1 whenever the matching show setting is
        // off, rather than the value stored in the session. The note starts as null. The id 0 is
        // never written, because getContentValuesFromLog leaves _id out.
        Log log = new Log(
                0,
                context.getString(R.string.dance) +
                        ": " +
                        DurationHelper.getDanceDurationText(session),
                settings.isShowHeats() ? session.getHeats() : 1,
                context.getString(R.string.interval) +
                        ": " +
                        DurationHelper.getIntervalDurationText(session),
                logDate,
                null,
                context.getString(R.string.pause) +
                        ": " +
                        DurationHelper.getPauseDurationText(session),
                context.getString(R.string.sequence) +
                        ": " +
                        SequenceHelper.getSequenceText(session),
                settings.isShowSequenceRepetitions() ? session.getSequenceRepetitions() : 1,
                session.getSessionNameWithSessionChanged(),
                session.getTempoAdjustment());
        return db.insert(TABLE_LOG, null, getContentValuesFromLog(log));
    }

    // The numeric id goes straight into the SQL text. The method returns null when no row has that
    // id, as happens for the -1 of a failed insert.
    public Log getLogById(long id) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_LOG + " WHERE " + KEY_ID + " = " + id;

        Cursor cursor = db.rawQuery(selectQuery, null);
        Log log = null;
        if (cursor.moveToFirst()) {
            log = getLogFromCursor(cursor);
        }
        cursor.close();
        return log;
    }

    // Returns the newest log first, because rows are sorted by logdate descending. With no logs,
    // moveToFirst fails and the list comes back empty rather than null.
    public ArrayList<Log> getLogList() {
        ArrayList<Log> logs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_LOG + " ORDER BY " + KEY_LOG_DATE + " DESC";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                logs.add(getLogFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return logs;
    }

    // Rewrites every column except _id from the passed Log, so any field left unset in the object
    // overwrites the stored value.
    public void updateLog(Log log) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_LOG, getContentValuesFromLog(log), KEY_ID + " = ?",
                new String[]{String.valueOf(log.getId())});
    }

    // The log steps are fetched into a list before any delete, so the loop works on a complete
    // list even as rows disappear. For each step, its songs, matched by logstepid, are deleted
    // before the step itself, and the log row is deleted last. A log with no steps only loses its
    // own row.
    public void deleteLog(Log log) {
        SQLiteDatabase db = getWritableDatabase();
        for (LogStep logStep : getLogStepsForLog(log.getId())) {
            db.delete(TABLE_LOG_SONG, KEY_LOG_STEP_ID + " = ?",
                    new String[]{String.valueOf(logStep.getId())});
            db.delete(TABLE_LOG_STEP, KEY_ID + " = ?",
                    new String[]{String.valueOf(logStep.getId())});
        }
        db.delete(TABLE_LOG, KEY_ID + " = ?", new String[]{String.valueOf(log.getId())});
    }

    // Log song

    private ContentValues getContentValuesFromLogSong(LogSong logSong) {
        // Maps every log song column except _id. The logstepid written here is what ties the song
        // to its step for getLogSongsForLogStep and deleteLog.
        ContentValues values = new ContentValues();
        values.put(KEY_ARTIST, logSong.getArtist());
        values.put(KEY_DURATION_TEXT, logSong.getDurationText());
        values.put(KEY_LOG_STEP_ID, logSong.getLogStepId());
        values.put(KEY_SEQUENCE_NO, logSong.getSequenceNo());
        values.put(KEY_TEMPO_TEXT, logSong.getTempoText());
        values.put(KEY_TITLE, logSong.getTitle());
        return values;
    }

    // Reads the cursor's current row; the null check guards only against a missing cursor.
    private LogSong getLogSongFromCursor(Cursor cursor) {
        return cursor == null ? null : new LogSong(
                getLong(cursor, KEY_ID),
                getString(cursor, KEY_ARTIST),
                getString(cursor, KEY_DURATION_TEXT),
                getLong(cursor, KEY_LOG_STEP_ID),
                getInt(cursor, KEY_SEQUENCE_NO),
                getString(cursor, KEY_TEMPO_TEXT),
                getString(cursor, KEY_TITLE));
    }

    // Convenience entry point that opens the writable database and writes one song line under an
    // existing log step. Nothing is returned, so callers cannot learn the new row's id.
    public void createLogSong(long logStepId, int sequenceNo, Song song) {
        createLogSong(getWritableDatabase(), logStepId, sequenceNo, song);
    }

    // The song's log duration is cast to int seconds before DurationHelper formats it. The tempo
    // text is filled only when TempoHelper reports individual tempi enabled for the session
    // SharedApplication holds as current; otherwise an empty string is stored. The result
    // therefore depends on which session is current at the moment of the call.
    private void createLogSong(SQLiteDatabase db, long logStepId, int sequenceNo, Song song) {
        LogSong logSong = new LogSong(
                0,
                song.getArtist(),
                DurationHelper.getDurationTextForSeconds((int) song.getLogDuration()),
                logStepId,
                sequenceNo,
                TempoHelper.isIndividualTempiEnabled(SharedApplication.getCurrentSession())
                        ? TempoHelper.getTempoInformationText(song.getOriginalTempo(), song.getLogTempo())
                        : "",
                song.getTitle());
        db.insert(TABLE_LOG_SONG, null, getContentValuesFromLogSong(logSong));
    }

    // Returns the songs of one log step in their sequence order, or an empty list when the step
    // has none.
    public ArrayList<LogSong> getLogSongsForLogStep(long logStepId) {
        ArrayList<LogSong> logSongs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_LOG_SONG +
                " WHERE " + KEY_LOG_STEP_ID + " = " + logStepId +
                " ORDER BY " + KEY_SEQUENCE_NO;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                logSongs.add(getLogSongFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return logSongs;
    }

    // Log step

    private ContentValues getContentValuesFromLogStep(LogStep logStep) {
        // Maps every log step column except _id. The logid written here links the step to its log
        // for getLogStepsForLog and deleteLog.
        ContentValues values = new ContentValues();
        values.put(KEY_DURATION_TEXT, logStep.getDurationText());
        values.put(KEY_LOG_ID, logStep.getLogId());
        values.put(KEY_MEDIA_TEXT, logStep.getMediaText());
        values.put(KEY_SEQUENCE_NO, logStep.getSequenceNo());
        values.put(KEY_STEP_TEXT, logStep.getStepText());
        values.put(KEY_TEMPO_TEXT, logStep.getTempoText());
        return values;
    }

    // Reads the cursor's current row into a LogStep; the null check covers only a missing cursor.
    private LogStep getLogStepFromCursor(Cursor cursor) {
        return cursor == null ? null : new LogStep(
                getLong(cursor, KEY_ID),
                getString(cursor, KEY_DURATION_TEXT),
                getLong(cursor, KEY_LOG_ID),
                getString(cursor, KEY_MEDIA_TEXT),
                getInt(cursor, KEY_SEQUENCE_NO),
                getString(cursor, KEY_STEP_TEXT),
                getString(cursor, KEY_TEMPO_TEXT));
    }

    // Inserts through the private overload and reads the row back, so the caller gets the assigned
    // _id. A failed insert yields -1 and therefore a null result.
    @SuppressWarnings("UnusedReturnValue")
    public LogStep createLogStep(long logId, int sequenceNo, PlayerItem item) {
        return getLogStepById(createLogStep(getWritableDatabase(), logId, sequenceNo, item));
    }

    // The media text stays empty when the step's applicable media is an empty string; otherwise
    // MediaHelper builds it from the step. With individual tempi on for the current session, a
    // step that played more than one song logs its original tempo, and a single-song step logs its
    // display tempo. Without individual tempi, the tempo text is empty.
    private long createLogStep(SQLiteDatabase db, long logId, int sequenceNo, PlayerItem item) {
        LogStep logStep = new LogStep(
                0,
                item.getDisplayDuration(),
                logId,
                item.getStep().getApplicableMedia().equals("")
                        ? ""
                        : MediaHelper.getApplicableMediaInformationText(item.getStep()),
                sequenceNo,
                item.getDisplayStep(),
                TempoHelper.isIndividualTempiEnabled(SharedApplication.getCurrentSession())
                        ? (item.getSongs().size() > 1 ? item.getOriginalTempo() : item.getDisplayTempo())
                        : "");
        return db.insert(TABLE_LOG_STEP, null, getContentValuesFromLogStep(logStep));
    }

    // Returns null when no log step has this id, as happens after a failed insert that returned
    // -1.
    public LogStep getLogStepById(long id) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_LOG_STEP + " WHERE " + KEY_ID + " = " + id;

        Cursor cursor = db.rawQuery(selectQuery, null);
        LogStep logStep = null;
        if (cursor.moveToFirst()) {
            logStep = getLogStepFromCursor(cursor);
        }
        cursor.close();
        return logStep;
    }

    // Returns the steps of one log in sequence order. deleteLog relies on this list to find every
    // step whose songs it must remove.
    public ArrayList<LogStep> getLogStepsForLog(long logId) {
        ArrayList<LogStep> logSteps = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_LOG_STEP +
                " WHERE " + KEY_LOG_ID + " = " + logId +
                " ORDER BY " + KEY_SEQUENCE_NO;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                logSteps.add(getLogStepFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return logSteps;
    }

    // Session

    private ContentValues getContentValuesFromSession(Session session) {
        // Includes basesessionid, so updateSession also rewrites the link between a listed row and
        // its base row; callers must keep that value intact when saving. _id is left out so the
        // values can serve inserts as well.
        ContentValues values = new ContentValues();
        values.put(KEY_BASE_SESSION_ID, session.getBaseSessionId());
        values.put(KEY_DANCE_DURATION, session.getDanceDuration());
        values.put(KEY_DANCE_DURATION_OFFSET, session.getDanceDurationOffset());
        values.put(KEY_DANCE_DURATION_VARIANCE, session.getDanceDurationVariance());
        values.put(KEY_FADE_DURATION, session.getFadeDuration());
        values.put(KEY_FADE_DURATION_OFFSET, session.getFadeDurationOffset());
        values.put(KEY_HEATS, session.getHeats());
        values.put(KEY_INDIVIDUAL_DURATIONS, session.isIndividualDurations());
        values.put(KEY_INDIVIDUAL_TEMPI, session.isIndividualTempi());
        values.put(KEY_INTERVAL_DURATION, session.getIntervalDuration());
        values.put(KEY_INTERVAL_DURATION_OFFSET, session.getIntervalDurationOffset());
        values.put(KEY_MOST_RECENT_START, session.getMostRecentStart());
        values.put(KEY_PAUSE_DURATION, session.getPauseDuration());
        values.put(KEY_PAUSE_DURATION_OFFSET, session.getPauseDurationOffset());
        values.put(KEY_PAUSE_DURATION_VARIANCE, session.getPauseDurationVariance());
        values.put(KEY_RANDOM_DURATIONS, session.isRandomDurations());
        values.put(KEY_SEQUENCE_REPETITIONS, session.getSequenceRepetitions());
        values.put(KEY_SESSION_CHANGED, session.isSessionChanged());
        values.put(KEY_SESSION_NAME, session.getSessionName());
        values.put(KEY_TEMPO_ADJUSTMENT, session.getTempoAdjustment());
        values.put(KEY_INDIVIDUAL_HEATS, session.isIndividualHeats());
        values.put(KEY_SEQUENCE_NO, session.getSequenceNo());
        values.put(KEY_SHUFFLE_SEQUENCE, session.isShuffleSequence());
        return values;
    }

    // Booleans are read through getBoolean, so only a stored 1 counts as true and any other value,
    // such as 0 or 2, reads as false. mostrecentstart is read as a long, matching the time values
    // getContentValuesFromSession writes.
    private Session getSessionFromCursor(Cursor cursor) {
        return cursor == null ? null : new Session(
                getLong(cursor, KEY_ID),
                getLong(cursor, KEY_BASE_SESSION_ID),
                getInt(cursor, KEY_DANCE_DURATION),
                getInt(cursor, KEY_DANCE_DURATION_OFFSET),
                getInt(cursor, KEY_DANCE_DURATION_VARIANCE),
                getInt(cursor, KEY_FADE_DURATION),
                getInt(cursor, KEY_FADE_DURATION_OFFSET),
                getInt(cursor, KEY_HEATS),
                getBoolean(cursor, KEY_INDIVIDUAL_DURATIONS),
                getBoolean(cursor, KEY_INDIVIDUAL_TEMPI),
                getInt(cursor, KEY_INTERVAL_DURATION),
                getInt(cursor, KEY_INTERVAL_DURATION_OFFSET),
                getLong(cursor, KEY_MOST_RECENT_START),
                getInt(cursor, KEY_PAUSE_DURATION),
                getInt(cursor, KEY_PAUSE_DURATION_OFFSET),
                getInt(cursor, KEY_PAUSE_DURATION_VARIANCE),
                getBoolean(cursor, KEY_RANDOM_DURATIONS),
                getInt(cursor, KEY_SEQUENCE_REPETITIONS),
                getBoolean(cursor, KEY_SESSION_CHANGED),
                getString(cursor, KEY_SESSION_NAME),
                getInt(cursor, KEY_TEMPO_ADJUSTMENT),
                getBoolean(cursor, KEY_INDIVIDUAL_HEATS),
                getInt(cursor, KEY_SEQUENCE_NO),
                getBoolean(cursor, KEY_SHUFFLE_SEQUENCE));
    }

    // Looks at every session row, base rows included, and adds one to the highest number. The
    // aggregate always returns one row, even for an empty table. For example, the six seeded
    // sessions hold numbers 1 to 6 on both rows of each pair, so the next new session gets 7.
    private int getNextSessionSequenceNo() {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT MAX(" + KEY_SEQUENCE_NO + ") FROM " + TABLE_SESSION;
        int sequenceNo = 0;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            sequenceNo = cursor.getInt(0);
        }
        cursor.close();
        return sequenceNo + 1;
    }

    // Calls getNextSessionSequenceNo, which opens the database again through getReadableDatabase.
    // Unlike the four-argument overload, it therefore cannot run while onCreate or onUpgrade holds
    // the database.
    @SuppressWarnings("UnusedReturnValue")
    private long createSession(SQLiteDatabase db, String sessionName, long heatPauseTemplateId) {
        return createSession(db, sessionName, heatPauseTemplateId, getNextSessionSequenceNo());
    }

    // The same default Session values are inserted twice. The first insert makes the base row with
    // basesessionid 0; its new _id is then set as basesessionid, and the second insert makes the
    // listed row that points to it. For example, if the first insert gets _id 7 and the second
    // gets 8, row 8 has basesessionid 7 and 8 is returned.
    @SuppressWarnings("UnusedReturnValue")
    private long createSession(SQLiteDatabase db, String sessionName, long heatPauseTemplateId, int sequenceNo) {
        // Defaults come from Constants for the dance, fade, interval and pause durations. The
        // session starts with one heat, one sequence repetition, no offsets or variances, a tempo
        // adjustment of 0, mostrecentstart 0, and every option flag off.
        Session baseSession = new Session(
                0,
                0,
                Constants.DefaultDanceDuration,
                0,
                0,
                Constants.DefaultFadeDuration,
                0,
                1,
                false,
                false,
                Constants.DefaultIntervalDuration,
                0,
                0,
                Constants.DefaultPauseDuration,
                0,
                0,
                false,
                1,
                false,
                sessionName,
                0,
                false,
                sequenceNo,
                false);
        baseSession.setBaseSessionId(db.insert(TABLE_SESSION, null, getContentValuesFromSession(baseSession)));
        long sessionId = db.insert(TABLE_SESSION, null, getContentValuesFromSession(baseSession));
        // A heat pause at sequence number 0 is created for both the visible session and, through
        // alsoForBaseSession, its base row.
        createStep(db, sessionId, 0, heatPauseTemplateId, true);
        return sessionId;
    }

    // Takes the heat pause template id from the stored settings, so a settings row must exist;
    // getSettings returns null when the table is empty. The new session comes back as its listed
    // row, read by id.
    Session createSession(String sessionName) {
        return getSessionById(createSession(getWritableDatabase(), sessionName, getSettings().getHeatPauseTemplateId()));
    }

    // Returns 0 when no row has this id. For a base row it also returns 0, because that row's own
    // basesessionid is 0.
    private long getBaseSessionId(SQLiteDatabase db, long sessionId) {
        Cursor cursor = db.rawQuery("SELECT " + KEY_BASE_SESSION_ID + " FROM " + TABLE_SESSION +
            " WHERE " + KEY_ID + " = " + sessionId, null);
        long baseSessionId = 0;
        if (cursor.moveToFirst()) {
            baseSessionId = cursor.getInt(cursor.getColumnIndex(KEY_BASE_SESSION_ID));
        }
        cursor.close();
        return baseSessionId;
    }

    // The heat pause is the step at sequence number 0 under this session's own id. When none
    // exists, stepId stays 0, and getStepById(0) returns null because AUTOINCREMENT ids start at
    // 1.
    public Step getHeatPauseBySession(Session session) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_STEP +
                " WHERE " + KEY_SESSION_ID + " = " + session.getId() +
                " AND " + KEY_SEQUENCE_NO + " = " + 0, null);
        long stepId = 0;
        if (cursor.moveToFirst()) {
            stepId = cursor.getInt(0);
        }
        cursor.close();
        return getStepById(stepId);
    }

    // Counts only listed rows, whose basesessionid is above 0, so each session pair counts once.
    // For example, the six seeded sessions give 6 even though the table holds 12 rows.
    int getSessionCount() {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_SESSION + " WHERE " + KEY_BASE_SESSION_ID + " > 0";

        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getCount();
        }
        cursor.close();
        return count;
    }

    // Finds any session row, listed or base, by its _id, and returns null when none matches.
    @SuppressWarnings("WeakerAccess")
    public Session getSessionById(long id) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_SESSION +
                " WHERE " + KEY_ID + " = " + id;

        Cursor cursor = db.rawQuery(selectQuery, null);
        Session session = null;
        if (cursor.moveToFirst()) {
            session = getSessionFromCursor(cursor);
        }
        cursor.close();
        return session;
    }

    // The name is passed through DatabaseUtils.sqlEscapeString, which wraps it in single quotes
    // and doubles any quotes inside it. The = comparison uses the column's default collation, so
    // it is case-sensitive and checks base rows as well. When several rows share a name, one of
    // them is returned.
    private Session getSessionByName(String sessionName) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_SESSION +
                " WHERE " + KEY_SESSION_NAME + " = " + DatabaseUtils.sqlEscapeString(sessionName);

        Cursor cursor = db.rawQuery(selectQuery, null);
        Session session = null;
        if (cursor.moveToFirst()) {
            session = getSessionFromCursor(cursor);
        }
        cursor.close();
        return session;
    }

    // Only listed rows are returned. Alphabetical sorts by session name; MostRecentlyStarted puts
    // the latest start first and breaks ties by name; UserDefined follows the sessions' sequence
    // numbers. A sort order without a case here adds no ORDER BY, and the rows then come back in
    // whatever order SQLite yields.
    public ArrayList<Session> getSessionList() {
        ArrayList<Session> sessions = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_SESSION +
                " WHERE " + KEY_BASE_SESSION_ID + " > 0 ";

        switch (Settings.getInstance().getSessionSortOrder()) {
            case Alphabetical:
                selectQuery += " ORDER BY " + KEY_SESSION_NAME;
                break;
            case MostRecentlyStarted:
                selectQuery += " ORDER BY " + KEY_MOST_RECENT_START + " DESC, " + KEY_SESSION_NAME;
                break;
            case UserDefined:
                selectQuery += " ORDER BY " + KEY_SEQUENCE_NO;
                break;
        }

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                sessions.add(getSessionFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return sessions;
    }

    // A name counts as taken if any session row, listed or base, has exactly that text. For
    // example, an existing "Latin" blocks "Latin" but not "latin".
    boolean isSessionNameAllowed(String sessionName) {
        return getSessionByName(sessionName) == null;
    }

    // Overwrites every session column except _id, including basesessionid and sessionchanged, with
    // the object's current values.
    public void updateSession(Session session) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_SESSION, getContentValuesFromSession(session), KEY_ID + " = ?",
                new String[]{String.valueOf(session.getId())});
    }

    // First clears basesessionid on every row that names this session as its base, which takes
    // those rows out of getSessionList. It then deletes this session's steps, heat pause included,
    // and finally the row itself.
    public void deleteSession(Session session) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE " + TABLE_SESSION +
                " SET " + KEY_BASE_SESSION_ID + " = 0" +
                " WHERE " + KEY_BASE_SESSION_ID + " = " + session.getId());
        db.delete(TABLE_STEP, "sessionid = ?", new String[]{String.valueOf(session.getId())});
        db.delete(TABLE_SESSION, "_id = ?", new String[]{String.valueOf(session.getId())});
    }

    // Writes the copy with basesessionid 0 and sessionchanged false, so it is a base-type row that
    // getSessionList does not show. The heat pause and then each sequence step are inserted under
    // the new session id, keeping their own sequence numbers. The returned Session is read back
    // from the new row.
    Session copySession(Session session) {
        ContentValues values = getContentValuesFromSession(session);
        values.put(KEY_BASE_SESSION_ID, 0);
        values.put(KEY_SESSION_CHANGED, false);
        long sessionId = getWritableDatabase().insert(TABLE_SESSION, null, values);
        values = getContentValuesFromStep(session.getHeatPause());
        values.put(KEY_SESSION_ID, sessionId);
        getWritableDatabase().insert(TABLE_STEP, null, values);
        for (Step step : session.getSequence()) {
            values = getContentValuesFromStep(step);
            values.put(KEY_SESSION_ID, sessionId);
            getWritableDatabase().insert(TABLE_STEP, null, values);
        }
        return getSessionById(sessionId);
    }

    // Settings

    private Settings getSettingsFromCursor(Cursor cursor) {
        // Arguments follow the Settings constructor's order, which differs from both the column
        // order and getContentValuesFromSettings. Enum settings are read as the int codes that
        // getContentValuesFromSettings stores.
        return cursor == null ? null : new Settings(
                getLong(cursor, KEY_HEAT_PAUSE_TEMPLATE_ID),
                getInt(cursor, KEY_HEAT_TYPE),
                getString(cursor, KEY_LICENSED_DEVICE_ID),
                getString(cursor, KEY_MEDIA_FOLDER),
                getBoolean(cursor, KEY_PROMPT_FOR_REVIEW),
                getInt(cursor, KEY_SESSION_COUNT),
                getBoolean(cursor, KEY_SHOW_HEATS),
                getBoolean(cursor, KEY_SHOW_HELP),
                getBoolean(cursor, KEY_SHOW_INDIVIDUAL_DURATIONS),
                getBoolean(cursor, KEY_SHOW_INDIVIDUAL_TEMPI),
                getBoolean(cursor, KEY_SHOW_LOG),
                getBoolean(cursor, KEY_SHOW_RANDOM_DURATIONS),
                getBoolean(cursor, KEY_SHOW_SEQUENCE_REPETITIONS),
                getBoolean(cursor, KEY_SHOW_TEMPLATES),
                getBoolean(cursor, KEY_SHOW_TEMPO_TOLERANCES),
                getInt(cursor, KEY_TEMPO_MEASURING_UNIT),
                getBoolean(cursor, KEY_SHOW_INDIVIDUAL_HEATS),
                getInt(cursor, KEY_COLOR_MODE),
                getInt(cursor, KEY_SESSION_SORT_ORDER),
                getInt(cursor, KEY_AUDIO_ENGINE_TYPE));
    }

    // Creates the single settings row with the help and review prompts on and every other show
    // option off. It also sets no licensed device id, an empty media folder, tempo unit and colour
    // mode 0, sessions sorted by most recent start, the default audio engine type, and the given
    // heat pause template.
    private void createSettings(SQLiteDatabase db, long heatPauseTemplateId) {
        Settings settings = new Settings(
                heatPauseTemplateId,
                HeatType.SameSongs.getInt(),
                null,
                "",
                true,
                0,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                0,
                false,
                0,
                SortOrder.MostRecentlyStarted.getInt(),
                AudioEngineType.Superpowered.getInt());
        db.insert(TABLE_SETTINGS, null, getContentValuesFromSettings(settings));
    }

    // Reads the first row of the settings table. When the table is empty, for example before
    // createSettings has run, the result is null.
    public Settings getSettings() {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_SETTINGS;

        Cursor cursor = db.rawQuery(selectQuery, null);
        Settings settings = null;
        if (cursor.moveToFirst()) {
            settings = getSettingsFromCursor(cursor);
        }
        cursor.close();
        return settings;
    }

    // Enum fields are stored as their getInt() codes, which getSettingsFromCursor and the Settings
    // constructor read back as ints.
    private ContentValues getContentValuesFromSettings(Settings settings) {
        ContentValues values = new ContentValues();
        values.put(KEY_HEAT_PAUSE_TEMPLATE_ID, settings.getHeatPauseTemplateId());
        values.put(KEY_HEAT_TYPE, settings.getHeatType().getInt());
        values.put(KEY_LICENSED_DEVICE_ID, settings.getLicensedDeviceId());
        values.put(KEY_MEDIA_FOLDER, settings.getMediaFolder());
        values.put(KEY_PROMPT_FOR_REVIEW, settings.isPromptForReview());
        values.put(KEY_SESSION_COUNT, settings.getSessionCount());
        values.put(KEY_SHOW_HEATS, settings.isShowHeats());
        values.put(KEY_SHOW_HELP, settings.isShowHelp());
        values.put(KEY_SHOW_INDIVIDUAL_DURATIONS, settings.isShowIndividualDurations());
        values.put(KEY_SHOW_INDIVIDUAL_TEMPI, settings.isShowIndividualTempi());
        values.put(KEY_SHOW_LOG, settings.isShowLog());
        values.put(KEY_SHOW_RANDOM_DURATIONS, settings.isShowRandomDurations());
        values.put(KEY_SHOW_SEQUENCE_REPETITIONS, settings.isShowSequenceRepetitions());
        values.put(KEY_SHOW_TEMPLATES, settings.isShowTemplates());
        values.put(KEY_SHOW_TEMPO_TOLERANCES, settings.isShowTempoTolerances());
        values.put(KEY_TEMPO_MEASURING_UNIT, settings.getTempoMeasuringUnit().getInt());
        values.put(KEY_SHOW_INDIVIDUAL_HEATS, settings.isShowIndividualHeats());
        values.put(KEY_COLOR_MODE, settings.getColorMode().getInt());
        values.put(KEY_SESSION_SORT_ORDER, settings.getSessionSortOrder().getInt());
        values.put(KEY_AUDIO_ENGINE_TYPE, settings.getAudioEngineType().getInt());
        return values;
    }

    // Passes no WHERE clause, so every row of the settings table is rewritten with these values.
    // This matches the single row that createSettings inserts.
    public void updateSettings(Settings settings) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_SETTINGS, getContentValuesFromSettings(settings), null, null);
    }

    // Media

    LongSparseArray<Media> getAllMedia() {
        // Keys the result by media store id. If two rows share an id, LongSparseArray.put keeps
        // the later one. On an empty table the loop does not run, because the cursor already
        // reports isAfterLast after moveToFirst.
        LongSparseArray<Media> media = new LongSparseArray<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_MEDIA, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Media item = getMediaFromCursor(cursor);
            media.put(item.getMediaStoreId(), item);
        }
        cursor.close();

        return media;
    }

    // The media table has no _id column, so the stored mediaid fills both the id argument and the
    // media store id argument.
    private Media getMediaFromCursor(Cursor cursor) {
        return cursor == null ? null : new Media(
                getLong(cursor, KEY_MEDIA_ID),
                getLong(cursor, KEY_MEDIA_ID),
                getString(cursor, KEY_MEDIA_FILE_PATH),
                getString(cursor, KEY_TITLE),
                getString(cursor, KEY_ARTIST),
                getString(cursor, KEY_ALBUM),
                getString(cursor, KEY_GENRE),
                getInt(cursor, KEY_DURATION),
                getInt(cursor, KEY_TEMPO),
                getString(cursor, KEY_MIME_TYPE),
                getInt(cursor, KEY_SAMPLE_RATE));
    }

    // Writes the media store id into mediaid, the only key this table has. Duration and tempo are
    // stored as the original values reported by the Media object.
    private ContentValues getContentValuesFromMedia(Media media) {
        ContentValues values = new ContentValues();
        values.put(KEY_MEDIA_ID, media.getMediaStoreId());
        values.put(KEY_MEDIA_FILE_PATH, media.getMediaStoreFilePath());
        values.put(KEY_TITLE, media.getTitle());
        values.put(KEY_ARTIST, media.getArtist());
        values.put(KEY_ALBUM, media.getAlbum());
        values.put(KEY_GENRE, media.getGenre());
        values.put(KEY_DURATION, media.getOriginalDuration());
        values.put(KEY_TEMPO, media.getOriginalTempo());
        values.put(KEY_MIME_TYPE, media.getMimeType());
        values.put(KEY_SAMPLE_RATE, media.getSampleRate());
        return values;
    }

    // Appends one row. Nothing stops a second row with the same mediaid; getAllMedia then keeps
    // only the last one read.
    void addMedia(Media media) {
        getWritableDatabase().insert(TABLE_MEDIA, null, getContentValuesFromMedia(media));
    }

    // Deletes every row but keeps the table and its columns, so addMedia can fill the cache again
    // at once.
    void clearMedia() {
        getWritableDatabase().execSQL("DELETE FROM " + TABLE_MEDIA);
    }

    // Titles are sorted with SQLite's default binary ordering, so uppercase comes before
    // lowercase; for example, "Zeta" is listed before "alpha". An empty result gives an empty
    // list.
    ArrayList<Media> getAllMediaCollections(MediaType mediaType) {
        ArrayList<Media> mediaCollections = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_MEDIA_COLLECTION +
                " WHERE " + KEY_MEDIA_TYPE + " = " + mediaType.getInt() +
                " ORDER BY " + KEY_TITLE,null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            mediaCollections.add(getMediaCollectionFromCursor(cursor));
        }
        cursor.close();

        return mediaCollections;
    }

    // A folder is matched by its title, quoted with DatabaseUtils.sqlEscapeString. Any other type
    // is matched by mediaid, parsed from source with Long.valueOf, so a source that is not a
    // number throws NumberFormatException. The method returns null when no collection matches.
    Media getMediaCollection(MediaType mediaType, String source) {
        Cursor cursor;
        if (mediaType == MediaType.Folder) {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_MEDIA_COLLECTION +
                    " WHERE " + KEY_MEDIA_TYPE + " = " + mediaType.getInt() +
                    " AND " + KEY_TITLE + " = " + DatabaseUtils.sqlEscapeString(source),null);
        }
        else {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_MEDIA_COLLECTION +
                    " WHERE " + KEY_MEDIA_TYPE + " = " + mediaType.getInt() +
                    " AND " + KEY_MEDIA_ID + " = " + Long.valueOf(source),null);
        }
        Media mediaCollection = null;
        if (cursor.moveToFirst()) {
            mediaCollection = getMediaCollectionFromCursor(cursor);
        }
        cursor.close();

        return mediaCollection;
    }

    // Unlike media rows, collection rows have their own _id, so the id and the media store id can
    // differ here.
    private Media getMediaCollectionFromCursor(Cursor cursor) {
        return cursor == null ? null : new Media(
                getLong(cursor, KEY_ID),
                getLong(cursor, KEY_MEDIA_ID),
                MediaType.fromInt(getInt(cursor, KEY_MEDIA_TYPE)),
                getString(cursor, KEY_TITLE),
                getInt(cursor, KEY_NUMBER_OF_SONGS));
    }

    // Stores the collection's type as its int code, which getAllMediaCollections and
    // getMediaCollection filter on.
    private ContentValues getContentValuesFromMediaCollection(Media media) {
        ContentValues values = new ContentValues();
        values.put(KEY_MEDIA_ID, media.getMediaStoreId());
        values.put(KEY_MEDIA_TYPE, media.getMediaType().getInt());
        values.put(KEY_TITLE, media.getTitle());
        values.put(KEY_NUMBER_OF_SONGS, media.getNumberOfSongs());
        return values;
    }

    // Appends one collection row; duplicates are not checked.
    void addMediaCollection(Media mediaItem) {
        getWritableDatabase().insert(TABLE_MEDIA_COLLECTION, null, getContentValuesFromMediaCollection(mediaItem));
    }

    // Deletes every collection row and keeps the table, so addMediaCollection can rebuild the
    // list.
    void clearMediaCollections() {
        getWritableDatabase().execSQL("DELETE FROM " + TABLE_MEDIA_COLLECTION);
    }

    // Step

    private ContentValues getContentValuesFromStep(Step step) {
        // Includes sessionid and sequenceno. copyStep and copySession create a step by taking
        // these values and overriding only those two fields before inserting.
        ContentValues values = new ContentValues();
        values.put(KEY_ABBREVIATION, step.getAbbreviation());
        values.put(KEY_DURATION, step.getDuration());
        values.put(KEY_ENABLED, step.isEnabled());
        values.put(KEY_FADE_DURATION, step.getFadeDuration());
        values.put(KEY_MAX_BPM, step.getMaxBPM());
        values.put(KEY_MAX_MPM, step.getMaxMPM());
        values.put(KEY_MEDIA, step.getMedia());
        values.put(KEY_MEDIA_TYPE, step.getMediaType().getInt());
        values.put(KEY_MIN_BPM, step.getMinBPM());
        values.put(KEY_MIN_MPM, step.getMinMPM());
        values.put(KEY_NAME, step.getName());
        values.put(KEY_SEQUENCE_NO, step.getSequenceNo());
        values.put(KEY_SESSION_ID, step.getSessionId());
        values.put(KEY_TEMPLATE_ID, step.getTemplateId());
        values.put(KEY_TEMPO_TOLERANCE, step.getTempoTolerance());
        values.put(KEY_TEMPO_ADJUSTMENT, step.getTempoAdjustment());
        values.put(KEY_HEATS, step.getHeats());
        return values;
    }

    // Rebuilds a Step from the current row, marker values such as -1 and <TEMPLATE> included.
    // enabled is true only when the stored value is 1.
    private Step getStepFromCursor(Cursor cursor) {
        return cursor == null ? null : new Step(
                getLong(cursor, KEY_ID),
                getString(cursor, KEY_ABBREVIATION),
                getInt(cursor, KEY_DURATION),
                getBoolean(cursor, KEY_ENABLED),
                getInt(cursor, KEY_FADE_DURATION),
                getInt(cursor, KEY_MAX_BPM),
                getInt(cursor, KEY_MAX_MPM),
                getString(cursor, KEY_MEDIA),
                getInt(cursor, KEY_MEDIA_TYPE),
                getInt(cursor, KEY_MIN_BPM),
                getInt(cursor, KEY_MIN_MPM),
                getString(cursor, KEY_NAME),
                getInt(cursor, KEY_SEQUENCE_NO),
                getLong(cursor, KEY_SESSION_ID),
                getLong(cursor, KEY_TEMPLATE_ID),
                getInt(cursor, KEY_TEMPO_TOLERANCE),
                getInt(cursor, KEY_TEMPO_ADJUSTMENT),
                getInt(cursor, KEY_HEATS));
    }

    // Adds newSequenceNo to the sequence number of every step of the session at or after
    // currentSequenceNo. For example, with currentSequenceNo 3 and newSequenceNo 2, steps 3, 4 and
    // 5 become 5, 6 and 7, which leaves 3 and 4 free. Steps below the starting number, such as the
    // heat pause at 0 when the start is above 0, keep their numbers.
    void updateSequenceNoForSteps(long sessionId, int currentSequenceNo, int newSequenceNo) {
        getWritableDatabase().execSQL("UPDATE " + TABLE_STEP +
                        " SET " + KEY_SEQUENCE_NO + " = " + KEY_SEQUENCE_NO + " + " + newSequenceNo +
                        " WHERE " + KEY_SESSION_ID + " = " + sessionId +
                        " AND " + KEY_SEQUENCE_NO + " >= " + currentSequenceNo);
    }

    // Parameters come in the order sequenceNo, sessionId, templateId, unlike the private
    // overload's sessionId, sequenceNo, templateId. This path writes the step for the given
    // session only, with no copy for the base row.
    @SuppressWarnings("WeakerAccess")
    public Step createStep(int sequenceNo, long sessionId, long templateId) {
        return getStepById(createStep(getWritableDatabase(), sessionId, sequenceNo, templateId, false));
    }

    private long createStep(SQLiteDatabase db, long sessionId, int sequenceNo, long templateId, boolean alsoForBaseSession) {
        // A new step starts enabled, and every other field of its own holds the -1 or <TEMPLATE>
        // marker. Only its sequence position, session and template are real values, and
        // getAllStepsWithMedia skips rows whose media is that marker.
        Step step = new Step(
                0,
                "<TEMPLATE>",
                -1,
                true,
                -1,
                -1,
                -1,
                "<TEMPLATE>",
                -1,
                -1,
                -1,
                "<TEMPLATE>",
                sequenceNo,
                sessionId,
                templateId,
                -1,
                -1,
                -1);
        long stepId = db.insert(TABLE_STEP, null, getContentValuesFromStep(step));
        // With alsoForBaseSession the step is written a second time for the session's base row,
        // so both rows of the pair hold the same step. The returned id is the visible session's
        // step.
        if (alsoForBaseSession) {
            step.setSessionId(getBaseSessionId(db, sessionId));
            db.insert(TABLE_STEP, null, getContentValuesFromStep(step));
        }
        return stepId;
    }

    // Returns null for an id with no row, including 0, which getHeatPauseBySession passes when a
    // session has no heat pause.
    public Step getStepById(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_STEP + " WHERE " + KEY_ID + " = " + id;

        Cursor cursor = db.rawQuery(selectQuery, null);
        Step step = null;
        if (cursor.moveToFirst()) {
            step = getStepFromCursor(cursor);
        }
        cursor.close();
        return step;
    }

    // sequenceno > 0 leaves out the heat pause at number 0. Disabled steps are still returned,
    // because there is no filter on enabled. The order follows the sequence numbers.
    public ArrayList<Step> getSequence(Session session) {
        ArrayList<Step> sequence = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_STEP +
                " WHERE " + KEY_SESSION_ID + " = " + session.getId() +
                " AND " + KEY_SEQUENCE_NO + " > " + 0 +
                " ORDER BY " + KEY_SEQUENCE_NO;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                sequence.add(getStepFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return sequence;
    }

    // Works on the session SharedApplication reports as current, not on a parameter, and returns 1
    // when there is none. Since the heat pause sits at 0, a session holding only its heat pause
    // gets 1. A session with steps 0 to 11 gets 12.
    int getNextSequenceNo() {
        Session session = SharedApplication.getCurrentSession();
        if (session == null) return 1;
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT MAX(" + KEY_SEQUENCE_NO + ") FROM " + TABLE_STEP +
                " WHERE " + KEY_SESSION_ID + " = " + session.getId();
        int sequenceNo = 1;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            sequenceNo = cursor.getInt(0) + 1;
        }
        cursor.close();
        return sequenceNo;
    }

    // Overwrites every step column except _id, including sessionid and sequenceno.
    public void updateStep(Step step) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_STEP, getContentValuesFromStep(step), KEY_ID + " = ?",
                new String[]{String.valueOf(step.getId())});
    }

    // Removes one row by _id only. A copy of the same step written under the base row by
    // alsoForBaseSession has its own _id and stays.
    private void deleteStepById(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_STEP, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }

    // Removes just this step's row. The remaining steps keep their sequence numbers, so a gap is
    // left unless the caller renumbers them.
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void deleteStep(Step step) {
        deleteStepById(step.getId());
    }

    // The copy stays in the same session and takes the given sequence number. Other steps are not
    // moved here; updateSequenceNoForSteps is the method that shifts them.
    Step copyStep(Step step, int sequenceNo) {
        ContentValues values = getContentValuesFromStep(step);
        values.put(KEY_SEQUENCE_NO, sequenceNo);
        return getStepById(getWritableDatabase().insert(TABLE_STEP, null, values));
    }

    // Skips steps whose media is NULL, empty or the <TEMPLATE> marker, so only steps with media of
    // their own are returned. Rows of listed and base sessions are both included.
    ArrayList<Step> getAllStepsWithMedia() {
        ArrayList<Step> steps = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_STEP
                + " WHERE " + KEY_MEDIA + " IS NOT NULL"
                + " AND " + KEY_MEDIA + " <> '<TEMPLATE>'"
                + " AND " + KEY_MEDIA + " <> ''";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                steps.add(getStepFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return steps;
    }

    // Template

    private static ContentValues getContentValuesFromTemplate(Template template) {
        // Static so that the static createTemplate can use it during onCreate without an instance
        // call. _id is left out so the values serve inserts and updates alike.
        ContentValues values = new ContentValues();
        values.put(KEY_ABBREVIATION, template.getAbbreviation());
        values.put(KEY_DURATION, template.getDuration());
        values.put(KEY_FADE_DURATION, template.getFadeDuration());
        values.put(KEY_MAX_BPM, template.getMaxBPM());
        values.put(KEY_MAX_MPM, template.getMaxMPM());
        values.put(KEY_MEDIA, template.getMedia());
        values.put(KEY_MEDIA_TYPE, template.getMediaType().getInt());
        values.put(KEY_MIN_BPM, template.getMinBPM());
        values.put(KEY_MIN_MPM, template.getMinMPM());
        values.put(KEY_NAME, template.getName());
        values.put(KEY_TEMPLATE_NAME, template.getTemplateName());
        values.put(KEY_TEMPLATE_TYPE, template.getTemplateType().getInt());
        values.put(KEY_TEMPO_TOLERANCE, template.getTempoTolerance());
        values.put(KEY_TEMPO_ADJUSTMENT, template.getTempoAdjustment());
        values.put(KEY_HEATS, template.getHeats());
        return values;
    }

    // Rebuilds a Template from the current row; the type and media type stay as int codes for the
    // Template constructor to convert.
    private Template getTemplateFromCursor(Cursor cursor) {
        return cursor == null ? null : new Template(
                getLong(cursor, KEY_ID),
                getString(cursor, KEY_ABBREVIATION),
                getInt(cursor, KEY_DURATION),
                getInt(cursor, KEY_FADE_DURATION),
                getInt(cursor, KEY_MAX_BPM),
                getInt(cursor, KEY_MAX_MPM),
                getString(cursor, KEY_MEDIA),
                getInt(cursor, KEY_MEDIA_TYPE),
                getInt(cursor, KEY_MIN_BPM),
                getInt(cursor, KEY_MIN_MPM),
                getString(cursor, KEY_NAME),
                getString(cursor, KEY_TEMPLATE_NAME),
                getInt(cursor, KEY_TEMPLATE_TYPE),
                getInt(cursor, KEY_TEMPO_TOLERANCE),
                getInt(cursor, KEY_TEMPO_ADJUSTMENT),
                getInt(cursor, KEY_HEATS));
    }

    // Counts every template row by loading all of them into the cursor. For an empty table,
    // moveToFirst fails and the result stays 0.
    int getTemplateCount() {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE;

        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getCount();
        }
        cursor.close();
        return count;
    }

    // Both tempo bounds in BPM are the MPM bound times bpmRatio. For example, 28 to 30 MPM with
    // ratio 3 gives 84 to 90 BPM, and 31 to 33 with ratio 4 gives 124 to 132. Every template made
    // here has genre media with an empty selection, the default fade, tempo tolerance and
    // adjustment 0, and one heat.
    private static long createTemplate(SQLiteDatabase db, TemplateType templateType,
                                       String templateName, String name, String abbreviation,
                                       int duration, int minMPM, int maxMPM, int bpmRatio) {
        Template template = new Template(
                0,
                abbreviation,
                duration,
                Constants.DefaultFadeDuration,
                maxMPM * bpmRatio,
                maxMPM,
                "",
                MediaType.Genre.getInt(),
                minMPM * bpmRatio,
                minMPM,
                name,
                templateName,
                templateType.getInt(),
                0,
                0,
                1);
        return db.insert(TABLE_TEMPLATE, null, getContentValuesFromTemplate(template));
    }

    // The user-given name serves both as the template name and as the display name. The
    // abbreviation is empty, the duration comes from the template type's default, and a ratio of 0
    // leaves both tempo ranges at 0.
    Template createTemplate(TemplateType templateType, String templateName) {
        return getTemplateById(createTemplate(getWritableDatabase(), templateType,
                templateName, templateName, "",
                templateType.getDefaultDuration(), 0, 0, 0));
    }

    // Returns null when no template has this id, as happens after a failed insert that returned
    // -1.
    public Template getTemplateById(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE + " WHERE " + KEY_ID + " = " + id;

        Cursor cursor = db.rawQuery(selectQuery, null);
        Template template = null;
        if (cursor.moveToFirst()) {
            template = getTemplateFromCursor(cursor);
        }
        cursor.close();
        return template;
    }

    // Matches the templatename column exactly, with the value quoted by
    // DatabaseUtils.sqlEscapeString; the display name in the name column is not compared.
    private Template getTemplateByName(String templateName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE +
                " WHERE " + KEY_TEMPLATE_NAME + " = " + DatabaseUtils.sqlEscapeString(templateName);

        Cursor cursor = db.rawQuery(selectQuery, null);
        Template template = null;
        if (cursor.moveToFirst()) {
            template = getTemplateFromCursor(cursor);
        }
        cursor.close();
        return template;
    }

    // COLLATE NOCASE sorts names regardless of letter case, so "alpha" is listed before "Zeta". An
    // empty type gives an empty list.
    public ArrayList<Template> getTemplatesByTemplateType(TemplateType templateType) {
        ArrayList<Template> templates = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE +
                " WHERE " + KEY_TEMPLATE_TYPE + " = " + templateType.getInt() +
                " ORDER BY " + KEY_TEMPLATE_NAME + " COLLATE NOCASE";

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                templates.add(getTemplateFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return templates;
    }

    // Overwrites every template column except _id with the object's values.
    public void updateTemplate(Template template) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_TEMPLATE, getContentValuesFromTemplate(template), KEY_ID + " = ?",
                new String[]{String.valueOf(template.getId())});
    }

    // A name is free only if no template has exactly that templatename; the comparison is
    // case-sensitive, so "Jive" and "jive" can coexist.
    boolean isTemplateNameAllowed(String templateName) {
        return getTemplateByName(templateName) == null;
    }

    // True as soon as any step row names this template, including heat pause steps and the copies
    // stored under base rows.
    boolean isTemplateUsedForSteps(Template template) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_STEP +
                " WHERE " + KEY_TEMPLATE_ID + " = " + template.getId();
        boolean result = false;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            result = true;
        }
        cursor.close();
        return result;
    }

    // Deletes only the template row; steps whose templateid points at it are left unchanged.
    // isTemplateUsedForSteps can be checked first.
    public void deleteTemplate(Template template) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_TEMPLATE, KEY_ID + " = ?", new String[]{String.valueOf(template.getId())});
    }

    // The new name replaces both templatename and name. Every other field, type included, is
    // copied from the source template.
    Template copyTemplate(Template template, String templateName) {
        ContentValues values = getContentValuesFromTemplate(template);
        values.put(KEY_TEMPLATE_NAME, templateName);
        values.put(KEY_NAME, templateName);
        return getTemplateById(getWritableDatabase().insert(TABLE_TEMPLATE, null, values));
    }

    ArrayList<Template> getAllTemplatesWithMedia() {
        ArrayList<Template> templates = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE
                + " WHERE " + KEY_MEDIA + " IS NOT NULL"
                + " AND " + KEY_MEDIA + " <> ''";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                templates.add(getTemplateFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return templates;
    }

    // Create initial data

    private void createInitialData(SQLiteDatabase db) {
        // Must run inside onCreate with the tables already created, and every call here uses only
        // the passed db. The pause template is created first because the settings row and every
        // session's pause steps need its id. The interval template is created next and is not used
        // by any seeded session.
        Context context = SharedApplication.getContext();

        long heatPauseTemplateId = createTemplate(db, TemplateType.Pause,
                context.getString(R.string.pause),
                context.getString(R.string.pause),
                "", 20, 0, 0, 0);
        createSettings(db, heatPauseTemplateId);

        createTemplate(db, TemplateType.Interval,
                context.getString(R.string.template_interval_name),
                context.getString(R.string.template_interval),
                context.getString(R.string.template_interval_short),
                300, 0, 0, 0);

        // Each seeding call passes a fixed session sequence number from 1 to 6, which gives the
        // sessions their user-defined order.
        createWDSFStandardSession(db, context, heatPauseTemplateId);
        createWDCStandardSession(db, context, heatPauseTemplateId);

        createWDSFLatinSession(db, context, heatPauseTemplateId);
        createWDCLatinSession(db, context, heatPauseTemplateId);

        createAmericanSmoothSession(db, context, heatPauseTemplateId);
        createAmericanRhythmSession(db, context, heatPauseTemplateId);
    }

    // Every sample session follows the same pattern. createSession adds the heat pause at 0, then
    // pause steps take the odd numbers and dance steps the even numbers, ending on a pause. Five
    // dances therefore fill numbers 1 to 11. Each createStep call passes true, so both rows of the
    // session pair get every step.
    private void createWDSFStandardSession(SQLiteDatabase db, Context context, long heatPauseTemplateId) {
        // Passes an explicit sequence number instead of calling getNextSessionSequenceNo, which
        // would reach getReadableDatabase while onCreate is still running.
        long sessionId = createSession(db, context.getString(R.string.session_international_standard_wdsf), heatPauseTemplateId, 1);
        createStep(db, sessionId, 1, heatPauseTemplateId, true);
        // Each dance step creates its own new template and uses the returned id. Here 28 to 30 MPM
        // with ratio 3 gives 84 to 90 BPM.
        createStep(db, sessionId, 2, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_standard_waltz_wdsf),
                context.getString(R.string.template_standard_waltz_name),
                context.getString(R.string.template_standard_waltz_short),
                100, 28, 30, 3), true);
        createStep(db, sessionId, 3, heatPauseTemplateId, true);
        createStep(db, sessionId, 4, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_standard_tango_wdsf),
                context.getString(R.string.template_standard_tango_name),
                context.getString(R.string.template_standard_tango_short),
                100, 31, 33, 4), true);
        createStep(db, sessionId, 5, heatPauseTemplateId, true);
        createStep(db, sessionId, 6, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_standard_viennese_waltz_wdsf),
                context.getString(R.string.template_standard_viennese_waltz_name),
                context.getString(R.string.template_standard_viennese_waltz_short),
                100, 58, 60, 3), true);
        createStep(db, sessionId, 7, heatPauseTemplateId, true);
        createStep(db, sessionId, 8, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_standard_slow_foxtrot_wdsf),
                context.getString(R.string.template_standard_slow_foxtrot_name),
                context.getString(R.string.template_standard_slow_foxtrot_short),
                100, 28, 30, 3), true);
        createStep(db, sessionId, 9, heatPauseTemplateId, true);
        createStep(db, sessionId, 10, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_standard_quickstep_wdsf),
                context.getString(R.string.template_standard_quickstep_name),
                context.getString(R.string.template_standard_quickstep_short),
                100, 50, 52, 4), true);
        createStep(db, sessionId, 11, heatPauseTemplateId, true);
    }

    // Same layout as the session above, but each dance template has a single tempo, with equal
    // minimum and maximum. The Viennese waltz here lasts 80 instead of 100.
    private void createWDCStandardSession(SQLiteDatabase db, Context context, long heatPauseTemplateId) {
        long sessionId = createSession(db, context.getString(R.string.session_international_standard_wdc), heatPauseTemplateId, 2);
        createStep(db, sessionId, 1, heatPauseTemplateId, true);
        // With equal bounds the BPM range collapses to one value: 28 MPM times 3 gives 84 BPM at
        // both ends.
        createStep(db, sessionId, 2, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_standard_waltz_wdc),
                context.getString(R.string.template_standard_waltz_name),
                context.getString(R.string.template_standard_waltz_short),
                100, 28, 28, 3), true);
        createStep(db, sessionId, 3, heatPauseTemplateId, true);
        createStep(db, sessionId, 4, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_standard_tango_wdc),
                context.getString(R.string.template_standard_tango_name),
                context.getString(R.string.template_standard_tango_short),
                100, 32, 32, 4), true);
        createStep(db, sessionId, 5, heatPauseTemplateId, true);
        createStep(db, sessionId, 6, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_standard_viennese_waltz_wdc),
                context.getString(R.string.template_standard_viennese_waltz_name),
                context.getString(R.string.template_standard_viennese_waltz_short),
                80, 60, 60, 3), true);
        createStep(db, sessionId, 7, heatPauseTemplateId, true);
        createStep(db, sessionId, 8, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_standard_slow_foxtrot_wdc),
                context.getString(R.string.template_standard_slow_foxtrot_name),
                context.getString(R.string.template_standard_slow_foxtrot_short),
                100, 28, 28, 3), true);
        createStep(db, sessionId, 9, heatPauseTemplateId, true);
        createStep(db, sessionId, 10, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_standard_quickstep_wdc),
                context.getString(R.string.template_standard_quickstep_name),
                context.getString(R.string.template_standard_quickstep_short),
                100, 50, 50, 4), true);
        createStep(db, sessionId, 11, heatPauseTemplateId, true);
    }

    // Latin templates use ratio 2 for samba and paso doble and ratio 4 for the rest. For example,
    // samba at 50 to 52 MPM gives 100 to 104 BPM.
    private void createWDSFLatinSession(SQLiteDatabase db, Context context, long heatPauseTemplateId) {
        long sessionId = createSession(db, context.getString(R.string.session_international_latin_wdsf), heatPauseTemplateId, 3);
        createStep(db, sessionId, 1, heatPauseTemplateId, true);
        createStep(db, sessionId, 2, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_latin_samba_wdsf),
                context.getString(R.string.template_latin_samba_name),
                context.getString(R.string.template_latin_samba_short),
                100, 50, 52, 2), true);
        createStep(db, sessionId, 3, heatPauseTemplateId, true);
        createStep(db, sessionId, 4, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_latin_cha_cha_cha_wdsf),
                context.getString(R.string.template_latin_cha_cha_cha_name),
                context.getString(R.string.template_latin_cha_cha_cha_short),
                100, 30, 32, 4), true);
        createStep(db, sessionId, 5, heatPauseTemplateId, true);
        createStep(db, sessionId, 6, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_latin_rumba_wdsf),
                context.getString(R.string.template_latin_rumba_name),
                context.getString(R.string.template_latin_rumba_short),
                100, 25, 27, 4), true);
        createStep(db, sessionId, 7, heatPauseTemplateId, true);
        createStep(db, sessionId, 8, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_latin_paso_doble_wdsf),
                context.getString(R.string.template_latin_paso_doble_name),
                context.getString(R.string.template_latin_paso_doble_short),
                100, 60, 62, 2), true);
        createStep(db, sessionId, 9, heatPauseTemplateId, true);
        createStep(db, sessionId, 10, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_latin_jive_wdsf),
                context.getString(R.string.template_latin_jive_name),
                context.getString(R.string.template_latin_jive_short),
                100, 42, 44, 4), true);
        createStep(db, sessionId, 11, heatPauseTemplateId, true);
    }

    // The dance order differs from the previous Latin session, with cha cha cha first and samba
    // second. As in the other session of this pair, each range is a single tempo.
    private void createWDCLatinSession(SQLiteDatabase db, Context context, long heatPauseTemplateId) {
        long sessionId = createSession(db, context.getString(R.string.session_international_latin_wdc), heatPauseTemplateId, 4);
        createStep(db, sessionId, 1, heatPauseTemplateId, true);
        createStep(db, sessionId, 2, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_latin_cha_cha_cha_wdc),
                context.getString(R.string.template_latin_cha_cha_cha_name),
                context.getString(R.string.template_latin_cha_cha_cha_short),
                100, 30, 30, 4), true);
        createStep(db, sessionId, 3, heatPauseTemplateId, true);
        createStep(db, sessionId, 4, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_latin_samba_wdc),
                context.getString(R.string.template_latin_samba_name),
                context.getString(R.string.template_latin_samba_short),
                100, 48, 48, 2), true);
        createStep(db, sessionId, 5, heatPauseTemplateId, true);
        createStep(db, sessionId, 6, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_latin_rumba_wdc),
                context.getString(R.string.template_latin_rumba_name),
                context.getString(R.string.template_latin_rumba_short),
                100, 22, 22, 4), true);
        createStep(db, sessionId, 7, heatPauseTemplateId, true);
        createStep(db, sessionId, 8, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_latin_paso_doble_wdc),
                context.getString(R.string.template_latin_paso_doble_name),
                context.getString(R.string.template_latin_paso_doble_short),
                100, 56, 56, 2), true);
        createStep(db, sessionId, 9, heatPauseTemplateId, true);
        createStep(db, sessionId, 10, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_latin_jive_wdc),
                context.getString(R.string.template_latin_jive_name),
                context.getString(R.string.template_latin_jive_short),
                100, 42, 42, 4), true);
        createStep(db, sessionId, 11, heatPauseTemplateId, true);
    }

    // Has four dances instead of five, so the last pause step sits at 9. For example, the Viennese
    // waltz at 53 to 54 MPM with ratio 3 gives 159 to 162 BPM.
    private void createAmericanSmoothSession(SQLiteDatabase db, Context context, long heatPauseTemplateId) {
        long sessionId = createSession(db, context.getString(R.string.session_american_smooth), heatPauseTemplateId, 5);
        createStep(db, sessionId, 1, heatPauseTemplateId, true);
        createStep(db, sessionId, 2, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_smooth_waltz),
                context.getString(R.string.template_smooth_waltz_name),
                context.getString(R.string.template_smooth_waltz_short),
                100, 28, 30, 3), true);
        createStep(db, sessionId, 3, heatPauseTemplateId, true);
        createStep(db, sessionId, 4, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_smooth_tango),
                context.getString(R.string.template_smooth_tango_name),
                context.getString(R.string.template_smooth_tango_short),
                100, 30, 30, 4), true);
        createStep(db, sessionId, 5, heatPauseTemplateId, true);
        createStep(db, sessionId, 6, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_smooth_foxtrot),
                context.getString(R.string.template_smooth_foxtrot_name),
                context.getString(R.string.template_smooth_foxtrot_short),
                100, 30, 32, 4), true);
        createStep(db, sessionId, 7, heatPauseTemplateId, true);
        createStep(db, sessionId, 8, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_smooth_viennese_waltz),
                context.getString(R.string.template_smooth_viennese_waltz_name),
                context.getString(R.string.template_smooth_viennese_waltz_short),
                100, 53, 54, 3), true);
        createStep(db, sessionId, 9, heatPauseTemplateId, true);
    }

    // Five dances again, ending with a pause at 11. For example, mambo at 47 to 51 MPM with ratio
    // 4 gives 188 to 204 BPM.
    private void createAmericanRhythmSession(SQLiteDatabase db, Context context, long heatPauseTemplateId) {
        long sessionId = createSession(db, context.getString(R.string.session_american_rhythm), heatPauseTemplateId, 6);
        createStep(db, sessionId, 1, heatPauseTemplateId, true);
        createStep(db, sessionId, 2, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_rhythm_cha_cha),
                context.getString(R.string.template_rhythm_cha_cha_name),
                context.getString(R.string.template_rhythm_cha_cha_short),
                100, 30, 30, 4), true);
        createStep(db, sessionId, 3, heatPauseTemplateId, true);
        createStep(db, sessionId, 4, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_rhythm_rumba),
                context.getString(R.string.template_rhythm_rumba_name),
                context.getString(R.string.template_rhythm_rumba_short),
                100, 30, 34, 3), true);
        createStep(db, sessionId, 5, heatPauseTemplateId, true);
        createStep(db, sessionId, 6, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_rhythm_east_coast_swing),
                context.getString(R.string.template_rhythm_east_coast_swing_name),
                context.getString(R.string.template_rhythm_east_coast_swing_short),
                100, 34, 36, 4), true);
        createStep(db, sessionId, 7, heatPauseTemplateId, true);
        createStep(db, sessionId, 8, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_rhythm_bolero),
                context.getString(R.string.template_rhythm_bolero_name),
                context.getString(R.string.template_rhythm_bolero_short),
                100, 24, 26, 4), true);
        createStep(db, sessionId, 9, heatPauseTemplateId, true);
        createStep(db, sessionId, 10, createTemplate(db, TemplateType.Dance,
                context.getString(R.string.template_rhythm_mambo),
                context.getString(R.string.template_rhythm_mambo_name),
                context.getString(R.string.template_rhythm_mambo_short),
                100, 47, 51, 4), true);
        createStep(db, sessionId, 11, heatPauseTemplateId, true);
    }

    // Upgrades

    private void upgradeTo200(SQLiteDatabase db) {
        // Create settings table
        db.execSQL(CREATE_TABLE_SETTINGS);

        // Find or create heat pause template
        String heatPauseTemplate = SharedApplication.getContext().getString(R.string.pause);
        // Looks up the pause template by the pause string of the current locale. When no template
        // has that name, a new Pause template is created, so createSettings gets an id on either
        // branch.
        Cursor cursor = db.rawQuery("SELECT _id FROM template WHERE templatename = '" + heatPauseTemplate + "'", null);
        long heatPauseTemplateId;
        if (cursor.moveToFirst()) {
            heatPauseTemplateId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        else {
            heatPauseTemplateId = createTemplate(db, TemplateType.Pause, SharedApplication.getContext().getString(R.string.pause),
                    SharedApplication.getContext().getString(R.string.pause), "", 20, 0, 0, 0);
        }
        cursor.close();
        createSettings(db, heatPauseTemplateId);

        // Next, copy some data from appinfo table to settings table
        cursor = db.rawQuery("SELECT * FROM appinfo", null);
        // Three values are read from appinfo: the licensed device id, the current session id and
        // its sessionchanged flag. The last two decide whether the extra block after the session
        // loop runs.
        int licensedDeviceId = 0;
        long currentSessionId = 0;
        boolean currentSessionChanged = false;
        if (cursor.moveToFirst()) {
            licensedDeviceId = cursor.getInt(cursor.getColumnIndex("licenseddeviceid"));
            currentSessionId = cursor.getInt(cursor.getColumnIndex("sessionid"));
            currentSessionChanged = cursor.getInt(cursor.getColumnIndex("sessionchanged")) == 1;
            db.execSQL("UPDATE settings SET licenseddeviceid = " + licensedDeviceId);
        }
        cursor.close();
        // appinfo is dropped only after its values have been copied into settings and into the
        // local variables above.
        db.execSQL("DROP TABLE appinfo");

        // Next, add new columns to step table
        db.execSQL("ALTER TABLE step ADD COLUMN abbreviation TEXT");
        db.execSQL("ALTER TABLE step ADD COLUMN fadeduration INT");
        db.execSQL("ALTER TABLE step ADD COLUMN name TEXT");
        db.execSQL("ALTER TABLE step ADD COLUMN tempotolerance INT");

        // Proceed to update content in step table
        cursor = db.rawQuery("SELECT * FROM step", null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            long stepId = cursor.getLong(cursor.getColumnIndex("_id"));
            int mediaType = cursor.getInt(cursor.getColumnIndex("mediatype"));
            String media = cursor.getString(cursor.getColumnIndex("media"));
            int newMediaType;
            // Old media type codes map to MediaType values as follows. Codes 0, and -1 without the
            // marker, become a playlist; 1 and 3 become a song; 4 becomes a genre; in each of
            // these cases the stored name is replaced by the id MediaHelper looks up. Code 2 keeps
            // its text and becomes a folder. Any other code, and -1 with the marker, becomes the
            // <TEMPLATE> marker with type -1.
            switch (mediaType) {
                case -1:
                    if (!media.equals("<TEMPLATE>")) {
                        newMediaType = MediaType.Playlist.getInt();
                        media = String.valueOf(MediaHelper.getMediaIdForPlaylist(media));
                    }
                    else {
                        media = "<TEMPLATE>";
                        newMediaType = -1;
                    }
                    break;
                case 0:
                    newMediaType = MediaType.Playlist.getInt();
                    media = String.valueOf(MediaHelper.getMediaIdForPlaylist(media));
                    break;
                case 1:
                case 3:
                    newMediaType = MediaType.Song.getInt();
                    media = String.valueOf(MediaHelper.getMediaIdForSong(media));
                    break;
                case 2:
                    newMediaType = MediaType.Folder.getInt();
                    break;
                case 4:
                    newMediaType = MediaType.Genre.getInt();
                    media = String.valueOf(MediaHelper.getMediaIdForGenre(media));
                    break;
                default:
                    newMediaType = -1;
                    media = "<TEMPLATE>";
            }
            // Every step row gets the marker values in the newly added columns. fixSqlString
            // doubles single quotes so the media text fits inside the quoted literal; for example,
            // Rock 'n' Roll is written as Rock ''n'' Roll.
            db.execSQL("UPDATE step SET abbreviation = '<TEMPLATE>', fadeduration = -1, media = '"
                    + fixSqlString(media) + "', mediatype = " + newMediaType + ", name = '<TEMPLATE>', tempotolerance = -1"
                    + " WHERE _id = " + stepId);
        }
        cursor.close();

        // Next, add columns fade duration, template type and tempo tolerance to template table

        db.execSQL("ALTER TABLE template ADD COLUMN fadeduration INT");
        db.execSQL("ALTER TABLE template ADD COLUMN templatetype INT");
        db.execSQL("ALTER TABLE template ADD COLUMN tempotolerance INT");

        // Proceed to update content in template table
        cursor = db.rawQuery("SELECT * FROM template", null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            long templateId = cursor.getLong(cursor.getColumnIndex("_id"));
            int mediaType = cursor.getInt(cursor.getColumnIndex("mediatype"));
            String media = cursor.getString(cursor.getColumnIndex("media"));
            // A NULL media value becomes an empty string, so the isEmpty check and the MediaHelper
            // lookups below get a string.
            if (media == null) media = "";
            int newMediaType;
            // Templates differ from steps in two cases. Code 0 with no media becomes a genre
            // template with an empty selection, and any unknown code falls back to a genre with
            // empty media instead of the marker.
            switch (mediaType) {
                case 0:
                    if (media.isEmpty()) {
                        newMediaType = MediaType.Genre.getInt();
                    } else {
                        newMediaType = MediaType.Playlist.getInt();
                        media = String.valueOf(MediaHelper.getMediaIdForPlaylist(media));
                    }
                    break;
                case 1:
                case 3:
                    newMediaType = MediaType.Song.getInt();
                    media = String.valueOf(MediaHelper.getMediaIdForSong(media));
                    break;
                case 2:
                    newMediaType = MediaType.Folder.getInt();
                    break;
                case 4:
                    newMediaType = MediaType.Genre.getInt();
                    media = String.valueOf(MediaHelper.getMediaIdForGenre(media));
                    break;
                default:
                    newMediaType = MediaType.Genre.getInt();
                    media = "";
            }
            // templatetype is filled from the same row's old type column inside the UPDATE itself.
            // Every template also gets a fade duration of 10 and a tempo tolerance of 0.
            db.execSQL("UPDATE template SET mediatype = " + newMediaType + ", media = '" + fixSqlString(media) +
                    "', fadeduration = 10, templatetype = type, tempotolerance = 0 WHERE _id = " + templateId);
        }
        cursor.close();

        // Next, add new columns to session table
        db.execSQL("ALTER TABLE session ADD COLUMN basesessionid INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN danceduration INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN dancedurationoffset INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN dancedurationvariance INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN fadeduration INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN fadedurationoffset INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN heats INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN individualdurations INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN individualtempi BOOL");
        db.execSQL("ALTER TABLE session ADD COLUMN intervalduration INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN intervaldurationoffset INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN mostrecentstart TEXT");
        db.execSQL("ALTER TABLE session ADD COLUMN pauseduration INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN pausedurationoffset INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN pausedurationvariance INTEGER");
        db.execSQL("ALTER TABLE session ADD COLUMN randomdurations BOOL");
        db.execSQL("ALTER TABLE session ADD COLUMN sequencerepetitions INT");
        db.execSQL("ALTER TABLE session ADD COLUMN sessionchanged BOOL");
        db.execSQL("ALTER TABLE session ADD COLUMN sessionname TEXT");
        db.execSQL("ALTER TABLE session ADD COLUMN tempoadjustment INTEGER");

        // Proceed to update content in session table
        cursor = db.rawQuery("SELECT * FROM session", null);
        // Each old session that has a preferences row is turned into the current two-row form: the
        // old row becomes the base, and a new listed row is added. A session without a preferences
        // row keeps NULL in the new columns and gets no listed row.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            long oldSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
            Cursor preferencesCursor = db.rawQuery("SELECT * FROM preferences WHERE sessionid = " + oldSessionId, null);
            if (preferencesCursor.moveToFirst()) {
                // Individual tempi are switched on whenever the old tempo measuring unit was not
                // 0. Heats and sequence repetitions start at 1, and the fade duration offset at 0.
                Session oldSession = new Session(
                    oldSessionId,
                    0,
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("danceduration")),
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("dancedurationoffset")),
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("dancedurationvariance")),
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("fadeduration")),
                    0,
                    1,
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("individualdurationsenabled")) == 1,
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("tempomeasuringunit")) != 0,
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("intervalduration")),
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("intervaldurationoffset")),
                    0,
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("pauseduration")),
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("pausedurationoffset")),
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("pausedurationvariance")),
                    preferencesCursor.getInt(preferencesCursor.getColumnIndex("randomdurationsenabled")) == 1,
                    1,
                    false,
                    cursor.getString(cursor.getColumnIndex("name")),
                    0,
                    false,
                    // Not getNextSessionSequenceNo, which would reopen the database under upgrade;
                    // sessions get no number before upgradeTo204 either.
                    0,
                    false);
                // The existing row keeps its _id and becomes the base row, taking basesessionid 0
                // from oldSession. Step rows that already point at it therefore stay valid.
                db.execSQL("UPDATE session SET " +
                        KEY_SESSION_NAME + " = '" + fixSqlString(oldSession.getSessionName()) + "', " +
                        KEY_FADE_DURATION + " = " + oldSession.getFadeDuration() + ", " +
                        KEY_BASE_SESSION_ID + " = " + oldSession.getBaseSessionId() + ", " +
                        KEY_INTERVAL_DURATION + " = " + oldSession.getIntervalDuration() + ", " +
                        KEY_INTERVAL_DURATION_OFFSET + " = " + oldSession.getIntervalDurationOffset() + ", " +
                        KEY_FADE_DURATION_OFFSET + " = " + oldSession.getFadeDurationOffset() + ", " +
                        KEY_INDIVIDUAL_DURATIONS + " = " + (oldSession.isIndividualDurations() ? 1 : 0) + ", " +
                        KEY_SESSION_CHANGED + " = " + (oldSession.isSessionChanged() ? 1 : 0) + ", " +
                        KEY_RANDOM_DURATIONS + " = " + (oldSession.isRandomDurations() ? 1 : 0) + ", " +
                        KEY_DANCE_DURATION_OFFSET + " = " + oldSession.getDanceDurationOffset() + ", " +
                        KEY_PAUSE_DURATION_OFFSET + " = " + oldSession.getPauseDurationOffset() + ", " +
                        KEY_MOST_RECENT_START + " = " + oldSession.getMostRecentStart() + ", " +
                        KEY_DANCE_DURATION + " = " + oldSession.getDanceDuration() + ", " +
                        KEY_PAUSE_DURATION + " = " + oldSession.getPauseDuration() + ", " +
                        KEY_TEMPO_ADJUSTMENT + " = " + oldSession.getTempoAdjustment() + ", " +
                        KEY_PAUSE_DURATION_VARIANCE + " = " + oldSession.getPauseDurationVariance() + ", " +
                        KEY_HEATS + " = " + oldSession.getHeats() + ", " +
                        KEY_SEQUENCE_REPETITIONS + " = " + oldSession.getSequenceRepetitions() + ", " +
                        KEY_DANCE_DURATION_VARIANCE + " = " + oldSession.getDanceDurationVariance() + ", " +
                        KEY_INDIVIDUAL_TEMPI + " = " + (oldSession.isIndividualTempi() ? 1 : 0) +
                        " WHERE " + KEY_ID + " = " + oldSessionId);
                // A second row, with basesessionid set to the old id, becomes the listed session.
                // The old session's steps are then inserted again under the new row's id.
                oldSession.setId(0);
                oldSession.setBaseSessionId(oldSessionId);
                long newSessionId = db.insert(TABLE_SESSION, null, getContentValuesFromSession(oldSession));
                Cursor stepCursor = db.rawQuery("SELECT * FROM " + TABLE_STEP +
                        " WHERE " + KEY_SESSION_ID + " = " + oldSessionId, null);
                for (stepCursor.moveToFirst(); !stepCursor.isAfterLast(); stepCursor.moveToNext()) {
                    Step step = getStepFromCursor(stepCursor);
                    step.setSessionId(newSessionId);
                    db.insert(TABLE_STEP, null, getContentValuesFromStep(step));
                }
                stepCursor.close();
                // The heat pause is added after the copy loop, so it is written once to the listed
                // row and, through alsoForBaseSession, once to the old base row, rather than being
                // copied along with the other steps.
                createStep(db, newSessionId, 0, heatPauseTemplateId, true);
            }
            preferencesCursor.close();
        }
        cursor.close();

        // The extra block runs only when appinfo named a current session and flagged it as
        // changed. In that case the preferences row with sessionid 0 holds that session's working
        // values.
        if (currentSessionId > 0 && currentSessionChanged) {
            cursor = db.rawQuery("SELECT * FROM preferences WHERE sessionid = 0", null);
            if (cursor.moveToFirst()) {
                // The working values go to the listed row, found through basesessionid, and that
                // row is marked as changed; the base row keeps the values saved earlier.
                db.execSQL("UPDATE session SET " +
                        "danceduration = " + cursor.getInt(cursor.getColumnIndex("danceduration")) + ", " +
                        "dancedurationoffset = " + cursor.getInt(cursor.getColumnIndex("dancedurationoffset")) + ", " +
                        "dancedurationvariance = " + cursor.getInt(cursor.getColumnIndex("dancedurationvariance")) + ", " +
                        "fadeduration = " + cursor.getInt(cursor.getColumnIndex("fadeduration")) + ", " +
                        "individualdurations = " + cursor.getInt(cursor.getColumnIndex("individualdurationsenabled")) + ", " +
                        "intervalduration = " + cursor.getInt(cursor.getColumnIndex("intervalduration")) + ", " +
                        "intervaldurationoffset = " + cursor.getInt(cursor.getColumnIndex("intervaldurationoffset")) + ", " +
                        "pauseduration = " + cursor.getInt(cursor.getColumnIndex("pauseduration")) + ", " +
                        "pausedurationoffset = " + cursor.getInt(cursor.getColumnIndex("pausedurationoffset")) + ", " +
                        "pausedurationvariance = " + cursor.getInt(cursor.getColumnIndex("pausedurationvariance")) + ", " +
                        "randomdurations = " + cursor.getInt(cursor.getColumnIndex("randomdurationsenabled")) + ", " +
                        "sessionchanged = 1" +
                        " WHERE " + KEY_BASE_SESSION_ID + " = " + currentSessionId);
                // The old unit was shifted by one. For example, a stored 2 turns individual tempi
                // on and becomes unit 1, while 0 leaves individual tempi off and the unit at 0.
                int tempoMeasuringUnit = cursor.getInt(cursor.getColumnIndex("tempomeasuringunit"));
                db.execSQL("UPDATE " + TABLE_SETTINGS + " SET " +
                        KEY_SHOW_INDIVIDUAL_DURATIONS + " = " + cursor.getInt(cursor.getColumnIndex("individualdurationsenabled")) + ", " +
                        KEY_SHOW_RANDOM_DURATIONS + " = " + cursor.getInt(cursor.getColumnIndex("randomdurationsenabled")) + ", " +
                        KEY_SHOW_INDIVIDUAL_TEMPI + " = " + (tempoMeasuringUnit > 0 ? 1 : 0) + ", " +
                        KEY_TEMPO_MEASURING_UNIT + " = " + (tempoMeasuringUnit > 0 ? tempoMeasuringUnit - 1 : 0));
            }
            cursor.close();
            cursor = db.rawQuery("SELECT * FROM session WHERE " +
                    KEY_BASE_SESSION_ID + " = " + currentSessionId, null);
            long newSessionId = 0;
            if (cursor.moveToFirst()) {
                newSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
            // The listed row's sequence steps are replaced by the steps stored under session id 0,
            // while its heat pause at number 0 is kept.
            db.execSQL("DELETE FROM " + TABLE_STEP +
                    " WHERE " + KEY_SESSION_ID + " = " + newSessionId +
                    " AND " + KEY_SEQUENCE_NO + " > 0");
            db.execSQL("UPDATE " + TABLE_STEP +
                    " SET " + KEY_SESSION_ID + " = " + newSessionId +
                    " WHERE " + KEY_SESSION_ID + " = 0");
        }
        // preferences is dropped only after the session loop and the current-session block have
        // both read it.
        db.execSQL("DROP TABLE preferences");

        // Finally, create log and media tables
        db.execSQL(CREATE_TABLE_LOG);
        db.execSQL(CREATE_TABLE_LOG_SONG);
        db.execSQL(CREATE_TABLE_LOG_STEP);
        db.execSQL(CREATE_TABLE_MEDIA);
        db.execSQL(CREATE_TABLE_MEDIA_COLLECTION);
    }

    // After upgradeTo200, the settings table is built from the current CREATE string, which
    // already contains mediafolder. For such files this ALTER fails, and the empty catch lets
    // onUpgrade go on to the next step.
    private void upgradeTo201(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_MEDIA_FOLDER + " TEXT");
        }
        catch (Exception ignore) {
        }
    }

    // All statements share one try, so the first failure, such as an ALTER for a column that
    // already exists, skips every statement after it in this block. Existing template rows get
    // tempo adjustment 0 and one heat; existing step rows get the -1 marker in both new columns.
    private void upgradeTo202(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_SHOW_INDIVIDUAL_HEATS + " BOOL");
            db.execSQL("UPDATE " + TABLE_SETTINGS + " SET " + KEY_SHOW_INDIVIDUAL_HEATS + " = 0");
            db.execSQL("ALTER TABLE " + TABLE_TEMPLATE + " ADD COLUMN " + KEY_TEMPO_ADJUSTMENT + " INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_TEMPLATE + " ADD COLUMN " + KEY_HEATS + " INTEGER");
            db.execSQL("UPDATE " + TABLE_TEMPLATE + " SET " + KEY_TEMPO_ADJUSTMENT + " = 0");
            db.execSQL("UPDATE " + TABLE_TEMPLATE + " SET " + KEY_HEATS + " = 1");
            db.execSQL("ALTER TABLE " + TABLE_STEP + " ADD COLUMN " + KEY_TEMPO_ADJUSTMENT + " INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_STEP + " ADD COLUMN " + KEY_HEATS + " INTEGER");
            db.execSQL("UPDATE " + TABLE_STEP + " SET " + KEY_TEMPO_ADJUSTMENT + " = -1");
            db.execSQL("UPDATE " + TABLE_STEP + " SET " + KEY_HEATS + " = -1");
            db.execSQL("ALTER TABLE " + TABLE_SESSION + " ADD COLUMN " + KEY_INDIVIDUAL_HEATS + " BOOL");
            db.execSQL("UPDATE " + TABLE_SESSION + " SET " + KEY_INDIVIDUAL_HEATS + " = 0");
        }
        catch (Exception ignore) {
        }
    }

    // Existing settings get colour mode 0, the same value createSettings uses for new installs.
    private void upgradeTo203(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_COLOR_MODE + " INTEGER");
            db.execSQL("UPDATE " + TABLE_SETTINGS + " SET " + KEY_COLOR_MODE + " = 0");
        }
        catch (Exception ignore) {
        }
    }

    // The two changes sit in separate try blocks, so a failed ALTER on session does not stop the
    // settings change. Existing sessions get no sequence number here; their new column stays NULL.
    private void upgradeTo204(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_SESSION + " ADD COLUMN " + KEY_SEQUENCE_NO + " INTEGER");
        }
        catch (Exception ignore) {
        }

        try {
            db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_SESSION_SORT_ORDER + " INTEGER");
            db.execSQL("UPDATE " + TABLE_SETTINGS + " SET " + KEY_SESSION_SORT_ORDER + " = " + SortOrder.MostRecentlyStarted.getInt());
        }
        catch (Exception ignore) {
        }
    }

    // Only the column is added. No UPDATE follows, so existing session rows hold NULL in
    // shufflesequence until a session is saved again.
    private void upgradeTo205(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_SESSION + " ADD COLUMN " + KEY_SHUFFLE_SEQUENCE + " BOOL");
        }
        catch (Exception ignore) {
        }
    }

    // Existing settings get the same AudioEngineType constant that createSettings uses for new
    // installs.
    private void upgradeTo206(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_AUDIO_ENGINE_TYPE + " INTEGER");
            db.execSQL("UPDATE " + TABLE_SETTINGS + " SET " + KEY_AUDIO_ENGINE_TYPE + " = " + AudioEngineType.Superpowered.getInt());
        }
        catch (Exception ignore) {
        }
    }

    // Sample rate is set to 0 for every cached row, while the mime type stays NULL. For files
    // whose media table was created with the current CREATE string, the first ALTER fails and the
    // whole block is skipped.
    private void upgradeTo207(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + KEY_MIME_TYPE + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + KEY_SAMPLE_RATE + " INTEGER");
            db.execSQL("UPDATE " + TABLE_MEDIA + " SET " + KEY_SAMPLE_RATE + " = 0");
        }
        catch (Exception ignore) {
        }
    }

    // getColumnIndex returns -1 when the name is not in the result set, so these helpers need the
    // column to be part of the query. That is why the model readers always run SELECT *.
    private int getInt(Cursor cursor, String key)  {
        return cursor.getInt(cursor.getColumnIndex(key));
    }

    private long getLong(Cursor cursor, String key)  {
        return cursor.getLong(cursor.getColumnIndex(key));
    }

    // Only an exact 1 counts as true, which matches the 1 that ContentValues stores for a Java
    // true and the 1 or 0 written by the raw UPDATE statements.
    private boolean getBoolean(Cursor cursor, String key)  {
        return cursor.getInt(cursor.getColumnIndex(key)) == 1;
    }

    // Returns the column's text as SQLite stores it; no conversion or trimming is applied here.
    private String getString(Cursor cursor, String key) {
        return cursor.getString(cursor.getColumnIndex(key));
    }

    // Doubles every single quote so the value can be placed inside a quoted SQL literal. For
    // example, O'Brien becomes O''Brien. upgradeTo200 builds its UPDATE statements this way.
    public String fixSqlString(String sqlString) {
        return sqlString.replace("'", "''");
    }
}
