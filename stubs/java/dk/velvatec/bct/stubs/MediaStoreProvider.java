/*
 * A stand-in for Android's media provider (authority "media") for runs under Robolectric, which has
 * none. It is registered by the start and by tests, never by the app:
 *
 *     MediaStoreProvider.setMusicFolder(folder);      // or -Dbct.musicFolder=/path/to/music
 *     Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
 *
 * The music folder is scanned (with its subfolders) for audio files; title, artist, album and genre
 * come from the files' tags (jaudiotagger), the duration from the audio header and the mime type
 * from the extension. Every *.m3u / *.m3u8 file in the folder is a playlist named after the file;
 * each line that is not blank and not a #comment is a path, absolute or relative to the m3u file.
 *
 * The folder is looked at again on every query, and the tables are rebuilt when a file was added,
 * removed or changed, so "refresh songs" finds files written later. Ids of files, albums, genres
 * and playlists stay the same for as long as the provider instance lives.
 *
 * Queries are answered from an in-memory SQLite database whose tables and views use the MediaStore
 * column names; projection, selection, selection arguments and sort order go to SQLite unchanged.
 * URIs (any volume name, e.g. "external"):
 *   <volume>/audio/media                 audio      _id, _data, _display_name, title, artist, album,
 *                                                   album_id, genre, genre_id, duration, mime_type,
 *                                                   is_music (1 for every file)
 *   <volume>/audio/albums                albums     _id, album, numsongs
 *   <volume>/audio/genres                genres     _id, name (only genres that have songs)
 *   <volume>/audio/genres/#/members      the genre's songs: the audio columns, _id = audio_id
 *   <volume>/audio/playlists             playlists  _id, name, _data (the m3u file)
 *   <volume>/audio/playlists/#/members   _id (member row), audio_id, playlist_id, play_order and the
 *                                        audio columns; sorted by play_order unless asked otherwise
 * A file without a title tag gets its file name (without extension), without an artist tag
 * "<unknown>", without an album tag the name of its folder; a file without a genre tag is in no
 * genre. Nothing can be inserted, updated or deleted.
 */
package dk.velvatec.bct.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.reference.GenreTypes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    /** System property naming the music folder, used when setMusicFolder was not called. */
    public static final String MUSIC_FOLDER_PROPERTY = "bct.musicFolder";

    private static volatile File sMusicFolder;

    /**
     * Sets the folder to scan (null: the system property, or no songs). It is static and stays set
     * for later tests in the same JVM, so each test should set its own folder.
     */
    public static void setMusicFolder(File folder) {
        sMusicFolder = folder;
    }

    public static File getMusicFolder() {
        if (sMusicFolder != null) return sMusicFolder;
        String property = System.getProperty(MUSIC_FOLDER_PROPERTY);
        return (property == null || property.isEmpty()) ? null : new File(property);
    }

    private static final int AUDIO = 1, ALBUMS = 2, GENRES = 3, GENRE_MEMBERS = 4, PLAYLISTS = 5, PLAYLIST_MEMBERS = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
    }

    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    static {
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("flac", "audio/flac");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("aif", "audio/x-aiff");
        MIME_TYPES.put("aiff", "audio/x-aiff");
        MIME_TYPES.put("wma", "audio/x-ms-wma");
    }

    private static final String AUDIO_COLUMNS =
            "_data, title, artist, album, album_id, genre, genre_id, duration, mime_type, is_music";

    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT NOT NULL, _display_name TEXT,"
                    + " title TEXT, artist TEXT, album TEXT, album_id INTEGER, genre TEXT, genre_id INTEGER,"
                    + " duration INTEGER, mime_type TEXT, is_music INTEGER NOT NULL)",
            "CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT NOT NULL)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, _data TEXT)",
            "CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER NOT NULL,"
                    + " audio_id INTEGER NOT NULL, play_order INTEGER NOT NULL)",
            "CREATE VIEW albums AS SELECT album_id AS _id, album, COUNT(*) AS numsongs FROM audio GROUP BY album_id",
            "CREATE VIEW genre_members AS SELECT _id, _id AS audio_id, " + AUDIO_COLUMNS
                    + " FROM audio WHERE genre_id IS NOT NULL",
            "CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id AS audio_id,"
                    + " m.playlist_id AS playlist_id, m.play_order AS play_order, " + AUDIO_COLUMNS
                    + " FROM playlist_map m JOIN audio a ON a._id = m.audio_id",
    };

    /** Tags of one file, kept while the file's size and modification time stay the same. */
    private static final class FileInfo {
        long size, modified;
        String title, artist, album, genre;
        long durationMs;
    }

    private SQLiteDatabase mDb;
    private String mScannedState;
    private final Map<String, FileInfo> mFileInfos = new HashMap<>();
    private final Map<String, Long> mAudioIds = new HashMap<>();
    private final Map<String, Long> mAlbumIds = new HashMap<>();
    private final Map<String, Long> mGenreIds = new HashMap<>();
    private final Map<String, Long> mPlaylistIds = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case AUDIO:
                builder.setTables("audio");
                break;
            case ALBUMS:
                builder.setTables("albums");
                break;
            case GENRES:
                builder.setTables("genres");
                break;
            case GENRE_MEMBERS:
                builder.setTables("genre_members");
                builder.appendWhere("genre_id = " + Long.parseLong(uri.getPathSegments().get(3)));
                break;
            case PLAYLISTS:
                builder.setTables("playlists");
                break;
            case PLAYLIST_MEMBERS:
                builder.setTables("playlist_members");
                builder.appendWhere("playlist_id = " + Long.parseLong(uri.getPathSegments().get(3)));
                if (sortOrder == null) sortOrder = "play_order";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        scanIfChanged();
        // The rows are copied out, so a cursor stays valid when a later query rebuilds the tables.
        try (Cursor cursor = builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder)) {
            int columns = cursor.getColumnCount();
            MatrixCursor result = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
            while (cursor.moveToNext()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = cursor.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = cursor.getDouble(i); break;
                        case Cursor.FIELD_TYPE_BLOB: row[i] = cursor.getBlob(i); break;
                        default: row[i] = cursor.getString(i);
                    }
                }
                result.addRow(row);
            }
            return result;
        }
    }

    /** Closes the database; the next query opens and fills a new one. */
    @Override
    public synchronized void shutdown() {
        if (mDb != null) mDb.close();
        mDb = null;
        mScannedState = null;
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every URI, unlike Android's media provider, which returns the cursor
        // mime type of the matched table.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's media provider accepts inserts, such as new playlists and playlist members,
        // but here every write throws.
        throw new UnsupportedOperationException("MediaStoreProvider is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("MediaStoreProvider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("MediaStoreProvider is read-only");
    }

    // Scanning

    private void scanIfChanged() {
        if (mDb == null) {
            mDb = SQLiteDatabase.create(null);
            for (String statement : SCHEMA) mDb.execSQL(statement);
        }
        File folder = getMusicFolder();
        List<File> audioFiles = new ArrayList<>();
        List<File> playlistFiles = new ArrayList<>();
        if (folder != null && folder.isDirectory()) {
            collect(folder.toPath().toAbsolutePath().normalize().toFile(), audioFiles, playlistFiles);
        }
        StringBuilder state = new StringBuilder(String.valueOf(folder));
        for (List<File> files : Arrays.asList(audioFiles, playlistFiles)) {
            for (File file : files) {
                state.append('\n').append(file.getPath()).append('|').append(file.length()).append('|').append(file.lastModified());
            }
        }
        if (state.toString().equals(mScannedState)) return;

        Map<String, Long> audioIdsByPath = new HashMap<>();
        mDb.beginTransaction();
        try {
            for (String table : new String[] { "audio", "genres", "playlists", "playlist_map" }) {
                mDb.delete(table, null, null);
            }
            Map<Long, String> genres = new HashMap<>();
            for (File file : audioFiles) {
                FileInfo info = readFileInfo(file);
                long id = idFor(mAudioIds, file.getPath());
                audioIdsByPath.put(file.getPath(), id);
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("_data", file.getPath());
                values.put("_display_name", file.getName());
                values.put("title", info.title != null ? info.title : baseName(file));
                values.put("artist", info.artist != null ? info.artist : "<unknown>");
                String album = info.album != null ? info.album : file.getParentFile().getName();
                values.put("album", album);
                values.put("album_id", idFor(mAlbumIds, album));
                if (info.genre != null) {
                    long genreId = idFor(mGenreIds, info.genre);
                    genres.put(genreId, info.genre);
                    values.put("genre", info.genre);
                    values.put("genre_id", genreId);
                }
                values.put("duration", info.durationMs);
                values.put("mime_type", MIME_TYPES.get(extension(file)));
                // This is always 1 here, while Android's media provider sets it only for files it
                // counts as music, not for ringtones, alarms, notifications or podcasts.
                values.put("is_music", 1);
                mDb.insertOrThrow("audio", null, values);
            }
            for (Map.Entry<Long, String> genre : genres.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("_id", genre.getKey());
                values.put("name", genre.getValue());
                mDb.insertOrThrow("genres", null, values);
            }
            for (File playlist : playlistFiles) {
                long playlistId = idFor(mPlaylistIds, playlist.getPath());
                ContentValues values = new ContentValues();
                values.put("_id", playlistId);
                values.put("name", baseName(playlist));
                values.put("_data", playlist.getPath());
                mDb.insertOrThrow("playlists", null, values);
                int playOrder = 0;
                for (String entry : readPlaylist(playlist)) {
                    Long audioId = audioIdsByPath.get(entry);
                    if (audioId == null) continue; // not a scanned audio file
                    values = new ContentValues();
                    values.put("playlist_id", playlistId);
                    values.put("audio_id", audioId);
                    values.put("play_order", ++playOrder);
                    mDb.insertOrThrow("playlist_map", null, values);
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        mFileInfos.keySet().retainAll(audioIdsByPath.keySet());
        mScannedState = state.toString();
    }

    /** Audio and playlist files in the folder and its subfolders, in path order; hidden ones are skipped. */
    private static void collect(File folder, List<File> audioFiles, List<File> playlistFiles) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) {
                collect(file, audioFiles, playlistFiles);
            } else if (MIME_TYPES.containsKey(extension(file))) {
                audioFiles.add(file);
            } else if (extension(file).equals("m3u") || extension(file).equals("m3u8")) {
                playlistFiles.add(file);
            }
        }
    }

    private FileInfo readFileInfo(File file) {
        FileInfo info = mFileInfos.get(file.getPath());
        if (info != null && info.size == file.length() && info.modified == file.lastModified()) return info;
        info = new FileInfo();
        info.size = file.length();
        info.modified = file.lastModified();
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            // The track length is in whole seconds, so every duration here is a multiple of 1000
            // ms, unlike Android's media provider, which stores the duration in milliseconds.
            info.durationMs = audioFile.getAudioHeader().getTrackLength() * 1000L;
            Tag tag = audioFile.getTag();
            if (tag != null) {
                info.title = tagValue(tag, FieldKey.TITLE);
                info.artist = tagValue(tag, FieldKey.ARTIST);
                info.album = tagValue(tag, FieldKey.ALBUM);
                info.genre = genreName(tagValue(tag, FieldKey.GENRE));
            }
        } catch (Exception | LinkageError e) {
            // An unreadable file is still listed, with its file name as title and no duration.
        }
        mFileInfos.put(file.getPath(), info);
        return info;
    }

    private static String tagValue(Tag tag, FieldKey key) {
        try {
            String value = tag.getFirst(key);
            return (value == null || value.trim().isEmpty()) ? null : value.trim();
        } catch (RuntimeException e) {
            return null; // a tag type without this field
        }
    }

    private static final Pattern ID3V1_GENRE = Pattern.compile("\\((\\d+)\\).*|(\\d+)");

    /** ID3v1 genre numbers such as "(24)" or "24" become their names. */
    private static String genreName(String genre) {
        if (genre == null) return null;
        Matcher matcher = ID3V1_GENRE.matcher(genre);
        if (matcher.matches()) {
            String name = GenreTypes.getInstanceOf().getValueForId(
                    Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2)));
            if (name != null) return name;
        }
        return genre;
    }

    /** The absolute, normalized paths listed in an m3u file. */
    private static List<String> readPlaylist(File playlist) {
        List<String> paths = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(playlist.toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            try {
                lines = Files.readAllLines(playlist.toPath(), StandardCharsets.ISO_8859_1);
            } catch (Exception e2) {
                return paths;
            }
        }
        for (String line : lines) {
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("file://")) line = Uri.decode(line.substring("file://".length()));
            line = line.replace('\\', '/');
            try {
                Path path = playlist.toPath().getParent().resolve(line);
                paths.add(path.toAbsolutePath().normalize().toString());
            } catch (Exception e) {
                // not a usable path
            }
        }
        return paths;
    }

    private static long idFor(Map<String, Long> ids, String key) {
        Long id = ids.get(key);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }
}
