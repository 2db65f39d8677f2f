/*
 * Imports music from the Android MediaStore into the app's local database and into an in-memory
 * map keyed by MediaStore id, along with playlist, album, genre and folder collections. It then
 * works out which songs fit a given template or session step. A refresh runs as a background task.
 * The task reads the collections, walks every music row under the configured media folder, and
 * reads duration, sample rate and the BPM tag with jaudiotagger. It writes each row through the DB
 * helper, swaps the finished song map in, and updates a progress dialog that counts imported
 * songs. Valid-song lists come from filtering an element's applicable media through the tempo and
 * duration helpers, and are cached per template id and per step id. After a database restore,
 * templates and steps are repointed to media that match by id and title, and then the stored media
 * tables are rewritten.
 */
package dk.velvatec.bct.shared.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LongSparseArray;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.enums.TemplateType;
import dk.velvatec.bct.shared.model.Constants;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.Media;
import dk.velvatec.bct.shared.model.MiniPlayer;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Song;
import dk.velvatec.bct.shared.model.Step;
import dk.velvatec.bct.shared.model.Template;
import dk.velvatec.bct.shared.views.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;

/**
 * Every member is static, so the song map, collection snapshots, caches, progress state and
 * preview player each hold one value for the whole process and are shared by all callers.
 */
public class MediaHelper {

    /**
     * Player for the current preview. It is replaced on each previewMediaItem call and stopped by
     * that dialog's dismiss listener or by stopPreview.
     */
    private static MiniPlayer mMiniPlayer;
    /**
     * Imported songs keyed by MediaStore id. It is loaded from the database in
     * initializeLocalSongList or replaced as a whole at the end of refreshSongsFromMediaStore.
     * Album, genre, folder and playlist lookups all filter this map, so a song missing from it is
     * never offered as valid.
     */
    private static LongSparseArray<Media> mLocalDatabaseSongs = new LongSparseArray<>();
    /**
     * Snapshots of the stored collections taken by getAllDeviceMediaCollectionsFromDB.
     * updateMediaAfterDatabaseRestore reads all four, so the snapshot call has to come first or
     * these fields are still null.
     */
    private static ArrayList<Media> mLocalDatabasePlaylists, mLocalDatabaseAlbums, mLocalDatabaseGenres, mLocalDatabaseFolders;
    /**
     * Stays null until showRefreshProgressDialog first creates a dialog. After a dismissal it
     * keeps pointing at the dismissed dialog, which the isShowing checks then skip.
     */
    private static ProgressDialog mRefreshProgressDialog;
    /**
     * Besides counting, this doubles as a busy marker: the refresh task only imports while it is
     * 0, and onPostExecute sets it back to 0.
     */
    private static int mRefreshProgress = 0; // Currently imported number of songs in refresh progress dialog
    /**
     * Valid songs per template id. A missing entry means not computed yet, while an empty list
     * means computed with no match; getValidSongs treats only the first as a cache miss.
     */
    private static LongSparseArray<ArrayList<Song>> mTemplateValidSongsCache = new LongSparseArray<>();
    /**
     * Valid songs per step id, filled by the background task and cleared entry by entry in
     * clearSteps and refreshValidSongs.
     */
    private static LongSparseArray<ArrayList<Song>> mStepValidSongsCache = new LongSparseArray<>();

    /**
     * Queries every music row (IS_MUSIC = 1) on external storage, whatever the media folder, with
     * the columns the import reads. The cursor can be null, which callers check.
     */
    private static Cursor getAllSongsCursor() {
        return SharedApplication.getContext().getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE }, MediaStore.Audio.Media.IS_MUSIC + " = 1", null, null);
    }

    /**
     * Same columns as getAllSongsCursor, but limited to rows whose file path begins with the
     * configured media folder. The folder passes through fixSqlString and a trailing % turns LIKE
     * into a prefix match. The import and the progress maximum both use this query, so they count
     * the same rows.
     */
    private static Cursor getAllSongsInMediaFolderCursor() {
        return SharedApplication.getContext().getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE }, MediaStore.Audio.Media.DATA + " LIKE '" + SharedApplication.getDBHelper().fixSqlString(Settings.getInstance().getMediaFolder()) + "%'" + " AND " + MediaStore.Audio.Media.IS_MUSIC + " = 1", null, null);
    }

    /**
     * Lists candidate media folders built from the paths of all music on the device. Each song
     * adds one to the count of every readable ancestor directory. For example, /a/b/s.mp3 with
     * /a/b, /a and / all readable adds 1 to each of the three. Ids are numbered from 1 in HashMap
     * iteration order, so neither order nor ids are stable between calls.
     */
    public static ArrayList<Media> getAllMediaFolders() {
        // Create a map of all media folders based on the folders from all songs on the device
        HashMap<String, Integer> mediaFolders = new HashMap<>();

        // Populate the media folders, scanning all songs on the device
        Cursor songCursor = getAllSongsCursor();
        // A null cursor gives an empty list, since the map stays empty.
        if (songCursor != null) {
            File folder;
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            songCursor.moveToFirst();
            int pathIndex = songCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            Integer count;
            while (!songCursor.isAfterLast()) {
                folder = new File(songCursor.getString(pathIndex));
                // Climbs from the file's directory toward the root. The first unreadable directory
                // ends the climb, so readable directories above it are not counted for this song.
                while ((folder = folder.getParentFile()) != null) {
                    if (folder.canRead()) {
                        count = mediaFolders.get(folder.getPath());
                        // The first song in a folder stores 1; each later song in it or a
                        // subfolder adds 1.
                        mediaFolders.put(folder.getPath(), (count == null) ? 1 : (count + 1));
                    } else {
                        break;
                    }
                }
                songCursor.moveToNext();
            }
            songCursor.close();
        }

        // Add all the parents to the collection of media folders in the result array
        ArrayList<Media> mediaFolderResult = new ArrayList<>();
        Media mediaFolder;
        // Entries come out in HashMap order, so the result follows no path or count order.
        for (String folderPath: mediaFolders.keySet()) {
            mediaFolder = new Media();
            // Ids run 1, 2, 3… in the order entries are added, because each id is the list size
            // before the add.
            mediaFolder.setId(mediaFolderResult.size() + 1);
            mediaFolder.setTitle(folderPath);
            mediaFolder.setNumberOfSongs(mediaFolders.get(folderPath));
            mediaFolder.setMediaType(MediaType.Folder);
            mediaFolder.setMediaFolder(true);
            mediaFolderResult.add(mediaFolder);
        }
        return mediaFolderResult;
    }

    /**
     * Runs on the refresh task's background thread. It reads the collections, clears the stored
     * media tables, imports each song in the media folder, then stores collections and derived
     * folders. The in-memory song map is swapped only at the very end, so lookups on other threads
     * see the old map until the whole import finishes.
     */
    private static void refreshSongsFromMediaStore() {
        String mediaFolder = Settings.getInstance().getMediaFolder();
        // Each collection query keeps only collections with at least one song under the media
        // folder, so the genres used below are already filtered to that folder.
        LongSparseArray<Media> playlists = getMediaStorePlaylists();
        LongSparseArray<Media> albums = getMediaStoreAlbums();
        LongSparseArray<Media> genres = getMediaStoreGenres();

        // Create a map of all media folders based on the folders from all songs in the media folder
        HashMap<String, Integer> mediaFolders = new HashMap<>();

        // Generate a list of all songs for each genre
        LongSparseArray<Long> songsGenreList = new LongSparseArray<>();
        Cursor genreSongCursor;
        for (int i = 0; i < genres.size(); i++) {
            // One member query per genre, using the Genres.Members content URI for that genre id
            // on the external volume.
            genreSongCursor = SharedApplication.getContext().getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", genres.keyAt(i)), new String[] { MediaStore.Audio.Media._ID }, null, null, null);
            if (genreSongCursor != null) {
                genreSongCursor.moveToFirst();
                while (!genreSongCursor.isAfterLast()) {
                    // The genre key is looked up from the filtered genres array, so every value in
                    // this map is a key of genres.
                    songsGenreList.put(genreSongCursor.getLong(genreSongCursor.getColumnIndex(MediaStore.Audio.Media._ID)), genres.keyAt(i));
                    genreSongCursor.moveToNext();
                }
                genreSongCursor.close();
            }
        }

        // Old rows are removed before any insert, so songs and collections that vanished from the
        // device do not survive a refresh.
        SharedApplication.getDBHelper().clearMedia();
        SharedApplication.getDBHelper().clearMediaCollections();
        // Filled apart and swapped in when complete, so readers on the UI thread keep a whole list.
        LongSparseArray<Media> localDatabaseSongs = new LongSparseArray<>();

        Cursor songCursor = getAllSongsInMediaFolderCursor();
        if (songCursor != null) {
            songCursor.moveToFirst();
            int mediaIdIndex = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int mediaDataIndex = songCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int mimeTypeIndex = songCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
            int titleIndex = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistIndex = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumIndex = songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            Long genreId;
            Integer count;
            int songDuration, sampleRate, originalTempo;
            File folder;
            Media song;
            ArrayList<Integer> songDurationAndSampleRateAndTempo;
            while (!songCursor.isAfterLast()) {
                song = new Media();
                // The MediaStore id becomes the key in the song map and the id that elements refer
                // to for single songs.
                song.setMediaStoreId(songCursor.getInt(mediaIdIndex));
                song.setMediaStoreFilePath(songCursor.getString(mediaDataIndex));
                song.setMimeType(songCursor.getString(mimeTypeIndex));
                song.setTitle(songCursor.getString(titleIndex));
                song.setArtist(songCursor.getString(artistIndex));
                song.setAlbum(songCursor.getString(albumIndex));
                // Songs in no genre get no lookup hit and keep their default genre. Because every
                // value here came from genres.keyAt, genres.get below finds an entry.
                genreId = songsGenreList.get(song.getMediaStoreId());
                if (genreId != null) {
                    song.setGenre(genres.get(genreId).getTitle());
                }

                // Get the duration, sample rate and tempo using a third party library.
                songDurationAndSampleRateAndTempo = getSongDurationAndSampleRateAndTempo(song.getMediaStoreFilePath());
                // The helper always returns exactly three entries, so indexes 0 to 2 exist even
                // for files jaudiotagger cannot read; those values are then 0.
                songDuration = songDurationAndSampleRateAndTempo.get(0);
                sampleRate = songDurationAndSampleRateAndTempo.get(1);
                originalTempo = songDurationAndSampleRateAndTempo.get(2);

                song.setOriginalDuration(songDuration);
                song.setOriginalTempo(originalTempo);
                song.setSampleRate(sampleRate);

                // Add folders for collection to the imported folders map.
                folder = new File(song.getMediaStoreFilePath());
                // Unlike getAllMediaFolders, the climb also stops once a path is shorter than the
                // media folder. With media folder /music and file /music/x/a.mp3, /music/x and
                // /music are counted, then / is shorter and ends the loop. Only lengths are
                // compared here; the prefix match comes from the cursor's LIKE filter.
                while ((folder = folder.getParentFile()) != null) {
                    if (folder.canRead() && folder.getPath().length() >= mediaFolder.length()) {
                        count = mediaFolders.get(folder.getPath());
                        mediaFolders.put(folder.getPath(), (count == null) ? 1 : (count + 1));
                    } else {
                        break;
                    }
                }

                // Add song to the song list.
                localDatabaseSongs.put(song.getMediaStoreId(), song);
                // Each song is written as soon as it is built, so the database fills while the map
                // stays private until the swap.
                SharedApplication.getDBHelper().addMedia(song);

                // The counter keeps rising across the loop and is reset only in the task's
                // onPostExecute.
                mRefreshProgress++;
                // Progress is pushed only while a dialog exists and is showing; without an
                // activity no dialog is created and the import runs silently.
                if (mRefreshProgressDialog != null && mRefreshProgressDialog.isShowing()) mRefreshProgressDialog.setProgress(mRefreshProgress);
                songCursor.moveToNext();
            }

            songCursor.close();

            // Add playlists to the playlist list.
            for (int i = 0; i < playlists.size(); i++) {
                // Collections are stored only when the song cursor was non-null, so a failed song
                // query leaves every media table empty after the clear above.
                SharedApplication.getDBHelper().addMediaCollection(playlists.valueAt(i));
            }
            // Add genres to the genre list.
            for (int i = 0; i < genres.size(); i++) {
                SharedApplication.getDBHelper().addMediaCollection(genres.valueAt(i));
            }
            // Add albums to the album list.
            for (int i = 0; i < albums.size(); i++) {
                SharedApplication.getDBHelper().addMediaCollection(albums.valueAt(i));
            }

            // Add folders to the folder list.
            Media folderCollection;
            // Folder collections get a title (the path), a type and a song count, but no
            // MediaStore id or file path is set on them.
            for (String mediaFolderKey: mediaFolders.keySet()) {
                folderCollection = new Media();
                folderCollection.setTitle(mediaFolderKey);
                folderCollection.setMediaType(MediaType.Folder);
                folderCollection.setNumberOfSongs(mediaFolders.get(mediaFolderKey));
                SharedApplication.getDBHelper().addMediaCollection(folderCollection);
            }
        }
        // Reference swap, so readers never see a half-filled map; until here the previous map
        // stays in use.
        mLocalDatabaseSongs = localDatabaseSongs;
    }

    /**
     * Reads playlists ordered by name and keys them by MediaStore id. Each playlist gets the
     * number of member rows whose file path lies under the media folder, and playlists with no
     * such member are dropped.
     */
    private static LongSparseArray<Media> getMediaStorePlaylists() {
        LongSparseArray<Media> playlists = new LongSparseArray<>();

        Cursor playlistCursor = SharedApplication.getContext().getContentResolver().query(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, null, null, MediaStore.Audio.Playlists.NAME);
        if (playlistCursor != null) {
            playlistCursor.moveToFirst();
            int mediaIdIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int titleIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            Cursor playlistMediaCursor;
            while (!playlistCursor.isAfterLast()) {
                Media media = new Media();
                media.setMediaStoreId(playlistCursor.getLong(mediaIdIndex));
                media.setTitle(playlistCursor.getString(titleIndex));
                media.setMediaType(MediaType.Playlist);
                // One extra query per playlist. Only the row count is used, with the same prefix
                // filter as the song import.
                playlistMediaCursor = SharedApplication.getContext().getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", media.getMediaStoreId()),
                        new String[] {MediaStore.Audio.Playlists.Members._ID},
                        MediaStore.Audio.Playlists.Members.DATA + " LIKE '" + SharedApplication.getDBHelper().fixSqlString(Settings.getInstance().getMediaFolder()) + "%'",
                        null, null);
                if (playlistMediaCursor != null) {
                    media.setNumberOfSongs(playlistMediaCursor.getCount());
                    playlistMediaCursor.close();
                }
                // Playlists whose members all lie outside the media folder, or whose member query
                // returned null, are left out.
                if (media.getNumberOfSongs() > 0) {
                    playlists.put(media.getMediaStoreId(), media);
                }
                playlistCursor.moveToNext();
            }
            playlistCursor.close();
        }

        return playlists;
    }

    /**
     * Same pattern as playlists for genres: ordered by name, counted by members under the media
     * folder, and dropped when that count is not positive.
     */
    private static LongSparseArray<Media> getMediaStoreGenres() {
        LongSparseArray<Media> genres = new LongSparseArray<>();

        Cursor genreCursor = SharedApplication.getContext().getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME }, null, null, MediaStore.Audio.Genres.NAME);
        if (genreCursor != null) {
            genreCursor.moveToFirst();
            int mediaIdIndex = genreCursor.getColumnIndex(MediaStore.Audio.Genres._ID);
            int titleIndex = genreCursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
            Cursor genreMediaCursor;
            while (!genreCursor.isAfterLast()) {
                Media media = new Media();
                media.setMediaStoreId(genreCursor.getLong(mediaIdIndex));
                media.setTitle(genreCursor.getString(titleIndex));
                media.setMediaType(MediaType.Genre);
                // Counts members per genre with the media-folder prefix filter, so genre sizes
                // match what the import can bring in.
                genreMediaCursor = SharedApplication.getContext().getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", media.getMediaStoreId()),
                        new String[] {MediaStore.Audio.Genres.Members._ID},
                        MediaStore.Audio.Genres.Members.DATA + " LIKE '" + SharedApplication.getDBHelper().fixSqlString(Settings.getInstance().getMediaFolder()) + "%'",
                        null, null);
                if (genreMediaCursor != null) {
                    media.setNumberOfSongs(genreMediaCursor.getCount());
                    genreMediaCursor.close();
                }
                if (media.getNumberOfSongs() > 0) {
                    genres.put(media.getMediaStoreId(), media);
                }
                genreCursor.moveToNext();
            }
            genreCursor.close();
        }

        return genres;
    }

    /**
     * Reads albums ordered by name. NUMBER_OF_SONGS is requested but not read; each album's count
     * comes instead from its own query of music rows under the media folder with that ALBUM_ID.
     */
    private static LongSparseArray<Media> getMediaStoreAlbums() {
        LongSparseArray<Media> albums = new LongSparseArray<>();

        Cursor albumCursor = SharedApplication.getContext().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.NUMBER_OF_SONGS }, null, null, MediaStore.Audio.Albums.ALBUM);
        if (albumCursor != null) {
            albumCursor.moveToFirst();
            int mediaIdIndex = albumCursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            int titleIndex = albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            Cursor albumMediaCursor;
            while (!albumCursor.isAfterLast()) {
                Media media = new Media();
                media.setMediaStoreId(albumCursor.getLong(mediaIdIndex));
                media.setTitle(albumCursor.getString(titleIndex));
                media.setMediaType(MediaType.Album);
                albumMediaCursor = SharedApplication.getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Media._ID},
                        MediaStore.Audio.Media.DATA + " LIKE '" + SharedApplication.getDBHelper().fixSqlString(Settings.getInstance().getMediaFolder()) + "%'" + " AND " + MediaStore.Audio.Media.IS_MUSIC + " = 1 AND " + MediaStore.Audio.Media.ALBUM_ID + " = " + media.getMediaStoreId(),
                        null, null);
                if (albumMediaCursor != null) {
                    media.setNumberOfSongs(albumMediaCursor.getCount());
                    albumMediaCursor.close();
                }
                if (media.getNumberOfSongs() > 0) {
                    albums.put(media.getMediaStoreId(), media);
                }
                albumCursor.moveToNext();
            }
            albumCursor.close();
        }

        return albums;
    }

    /**
     * Always returns three ints: the track length from AudioHeader.getTrackLength, the sample rate
     * (only for MP3File, otherwise 0), and the tempo from the BPM tag. A BPM value that is not a
     * plain integer, such as "120.5", gives tempo 0. Any failure is padded with zeros below, so
     * the list length never varies.
     */
    private static ArrayList<Integer> getSongDurationAndSampleRateAndTempo(String filePath) {
        ArrayList<Integer> songDurationAndSampleRateAndTempo = new ArrayList<>();
        try {
            AudioFile audiofile = AudioFileIO.read(new File(filePath));
            AudioHeader audioHeader = audiofile.getAudioHeader();
            songDurationAndSampleRateAndTempo.add(audioHeader.getTrackLength());
            // Only MP3 files report a sample rate here; other formats store 0, and getValidSongs
            // passes that value through to the Song.
            if (audiofile instanceof MP3File) {
                songDurationAndSampleRateAndTempo.add(audioHeader.getSampleRateAsNumber());
            } else {
                songDurationAndSampleRateAndTempo.add(0);
            }
            // If this line throws, for example when the file has no tag, the outer catch runs with
            // duration and sample rate already added. The padding then appends only the tempo 0.
            String bpm = audiofile.getTag().getFirst(FieldKey.BPM);
            int tempo = 0;

            // Set original tempo to 0 if there is no Beats per Minute (BPM) or if the value is invalid.
            if (bpm != null) {
                // A parse failure is handled here so that a bad tag value does not discard the
                // duration and sample rate read above.
                try {
                    tempo = Integer.parseInt(bpm);
                } catch (Exception e) {
                    tempo = 0;
                }
            }
            songDurationAndSampleRateAndTempo.add(tempo);
            return songDurationAndSampleRateAndTempo;


        } catch (Exception e) {
            // The file could not be read; the missing values are filled with 0 below.
        }
        // Padding trace: failure at read gives size 0, then this add makes 1 and the next two
        // checks make 2 and 3. Failure after the duration gives 1, then 2 here and 3 at the second
        // check. Failure after the sample rate gives 2, then 3 here. Each path ends with three
        // entries.
        songDurationAndSampleRateAndTempo.add(0);
        if (songDurationAndSampleRateAndTempo.size() == 1) {
            songDurationAndSampleRateAndTempo.add(0);
        }
        if (songDurationAndSampleRateAndTempo.size() == 2) {
            songDurationAndSampleRateAndTempo.add(0);
        }
        return songDurationAndSampleRateAndTempo;
    }

    /**
     * Counts the rows of the import query, giving the progress bar a maximum that matches the
     * number of songs the loop will count. It is called from onPreExecute, so the query runs on
     * the UI thread.
     */
    private static int getNumberOfSongsInMediaStore() {
        int mediaStoreSongCount = 0;
        Cursor mediaStoreCursor = getAllSongsInMediaFolderCursor();
        if (mediaStoreCursor != null) {
            mediaStoreSongCount = mediaStoreCursor.getCount();
            mediaStoreCursor.close();
        }
        return mediaStoreSongCount;
    }

    /**
     * True when any audio row with this id exists on external storage. Unlike the import, it
     * ignores the music flag and the media folder.
     */
    private static boolean songExists(long mediaStoreId) {
        Cursor songCursor = SharedApplication.getContext().getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media._ID + " = " + mediaStoreId, null, null);

        if (songCursor != null) {
            // moveToFirst is false for an empty result, so its value is the answer; the cursor is
            // closed before returning.
            boolean moved = songCursor.moveToFirst();
            songCursor.close();
            return moved;
        }
        return false;
    }

    /**
     * With read permission the import starts in the background. Without it, only the permission
     * request is made and nothing is imported by this call.
     */
    public static void refreshSongs() {
        if (SharedApplication.hasReadExternalStoragePermission()) new AsyncTaskRefreshSongsFromMediaStore().execute();
        else SharedApplication.getActivity().requestReadExternalStoragePermission();
    }

    /**
     * Asks for confirmation first; only the positive button reaches refreshSongs, and cancel does
     * nothing.
     */
    public static void showRefreshSongsDialog() {
        AlertDialog alertDialog = new AlertDialog(R.string.refresh_songs);
        alertDialog.setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshSongs();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.show();
    }

    /**
     * Loads the stored songs synchronously, then checks only the first key, which is the smallest
     * id because LongSparseArray keeps keys sorted. If nothing is stored, or that one song no
     * longer exists in MediaStore, a full background import starts. Otherwise the stored map is
     * used as it is.
     */
    public static void initializeLocalSongList() {
        mLocalDatabaseSongs = SharedApplication.getDBHelper().getAllMedia();
        if (mLocalDatabaseSongs.size() == 0 || !songExists(mLocalDatabaseSongs.keyAt(0))) {
            // Import songs from the media store when the local database is empty or out of date.
            new AsyncTaskRefreshSongsFromMediaStore().execute();
        }
    }

    /**
     * Called from onPreExecute on the UI thread. The bar starts at the current counter value,
     * which is 0 unless an import is already counting.
     */
    private static void showRefreshProgressDialog() {
        // A dialog from an earlier refresh is dismissed before its reference is replaced.
        dismissRefreshProgressDialog();
        // No dialog is made without a live activity; progress updates then find no showing dialog
        // and are skipped.
        if (SharedApplication.getActivity() != null && !SharedApplication.getActivity().isFinishing()) {
            mRefreshProgressDialog = new ProgressDialog(SharedApplication.getActivity());
            mRefreshProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mRefreshProgressDialog.setIndeterminate(false);
            mRefreshProgressDialog.setCancelable(false);

            mRefreshProgressDialog.setProgress(mRefreshProgress);
            // The maximum comes from the same media-folder query as the import, so a complete run
            // reaches exactly the maximum.
            mRefreshProgressDialog.setMax(getNumberOfSongsInMediaStore());
            mRefreshProgressDialog.setMessage(SharedApplication.getContext().getString(R.string.importing_songs));
            mRefreshProgressDialog.show();
        }
    }

    /**
     * Only dismisses; the field keeps the dialog reference, and isShowing protects later calls.
     */
    public static void dismissRefreshProgressDialog() {
        if (mRefreshProgressDialog != null && mRefreshProgressDialog.isShowing()) {
            mRefreshProgressDialog.dismiss();
        }
    }

    /**
     * Looks up the per-type cache by element id; an element that is neither Template nor Step
     * always misses. On a miss, either flag computes the list synchronously and returns it without
     * caching. With no flags, a background task is started and null is returned, which callers
     * read as "still calculating". Nothing records a pending task, so each such call while
     * uncached starts another.
     */
    public static ArrayList<Song> getValidSongs(Element element, boolean calculateIfNotCached, boolean onlyFindOne) {
        ArrayList<Song> validSongs = null;
        if (element instanceof Template) {
            validSongs = mTemplateValidSongsCache.get(element.getId());
        } else if (element instanceof Step) {
            validSongs = mStepValidSongsCache.get(element.getId());
        }
        if (validSongs == null) {
            if (calculateIfNotCached || onlyFindOne) {
                validSongs = getValidSongs(element, onlyFindOne);
            } else {
                new AsyncTaskValidSongs().execute(element);
            }
        }
        return validSongs;
    }

    /**
     * Returns the "calculating" text until the background result is cached and then the count. The
     * first call for an uncached element is what starts the background computation.
     */
    public static String getValidSongsText(Element element) {
        ArrayList<Song> validSongs = getValidSongs(element, false, false);
        if (validSongs == null) {
            return SharedApplication.getContext().getString(R.string.calculating);
        } else {
            return String.valueOf(validSongs.size());
        }
    }

    /**
     * Pause templates always report false. Other elements use the cached full list if there is
     * one, else a synchronous search that stops at the first valid song.
     */
    public static boolean hasNoValidSongs(Element element) {
        // The heat pause is never interesting (we allow an empty heat pause).
        if (element.getTemplateType() == TemplateType.Pause) {
            return false;
        } else {
            return getValidSongs(element, true, true).size() == 0;
        }

    }

    /**
     * Stores the list by element type and id, then posts ValidSongsCalculated so listeners can
     * redraw. The notification is posted even for an element of neither type, whose list is not
     * stored.
     */
    private static void setValidSongs(Element element, ArrayList<Song> songs) {
        if (element instanceof Template) {
            mTemplateValidSongsCache.put(element.getId(), songs);
        } else if (element instanceof Step) {
            mStepValidSongsCache.put(element.getId(), songs);
        }
        NotificationCenter.postElementChanged(ElementAction.ValidSongsCalculated, element);
    }

    /**
     * Recomputes the element in the background without removing its entry first, so readers keep
     * the old list until the new one arrives. For a Template, every step in the current session
     * with the same template id has its entry dropped and recomputed too.
     */
    public static void refreshValidSongs(Element element) {
        new AsyncTaskValidSongs().execute(element);
        if (element instanceof Template) {
            Session currentSession = SharedApplication.getCurrentSession();
            if (currentSession != null) {
                for (Step step: currentSession.getSequence()) {
                    if (step.getTemplateId() == element.getTemplateId()) {
                        mStepValidSongsCache.delete(step.getId());
                        new AsyncTaskValidSongs().execute(step);
                    }
                }
            }
        }
    }

    /**
     * Replaces both caches with empty ones. Nothing is recomputed here; the next getValidSongs
     * call for each element does that.
     */
    public static void refreshAll() {
        mTemplateValidSongsCache = new LongSparseArray<>();
        mStepValidSongsCache = new LongSparseArray<>();
    }

    /**
     * Drops step cache entries that depend on the changed session setting. Tempo, duration-mode,
     * delete and restore actions clear every step and the heat pause. Dance or random duration
     * changes clear only dance steps. Any other action leaves the cache untouched.
     */
    public static void clearSteps(Session session, SessionAction action) {
        switch (action) {
            case TempoAdjustmentChanged:
            case IndividualTempiChanged:
            case IndividualDurationsChanged:
            case Deleted:
            case Restored:
                for (Step step: session.getSequence()) {
                    mStepValidSongsCache.delete(step.getId());
                }
                // The heat pause entry is removed by its own id as well as the sequence steps.
                mStepValidSongsCache.delete(session.getHeatPause().getId());
                break;
            case DanceDurationChanged:
            case RandomDurationsChanged:
                for (Step step: session.getSequence()) {
                    if (step.getTemplateType() == TemplateType.Dance) {
                        mStepValidSongsCache.delete(step.getId());
                    }
                }
                break;
        }
    }

    /**
     * Builds the list of songs from the element's applicable media whose computed playback tempo
     * and duration pass the checks below. Empty applicable media gives an empty list. With
     * onlyFindOne the search stops after the first song is added, so the result then holds at most
     * one song.
     */
    private static ArrayList<Song> getValidSongs(Element element, boolean onlyFindOne) {
        ArrayList<Song> validSongs = new ArrayList<>();
        Settings settings = Settings.getInstance();
        if (!element.getApplicableMedia().equals("")) {
            double minimumTempo = 0, maximumTempo = 0;
            // Step tempo limits apply only when the setting shows individual tempi and the step's
            // session uses them. Template limits need only the setting. Otherwise both limits are
            // 0 and are passed to TempoHelper as they are.
            if (element instanceof Step) {
                if (settings.isShowIndividualTempi() && element.getSession().isIndividualTempi()) {
                    minimumTempo = element.getEffectiveMinTempo();
                    maximumTempo = element.getEffectiveMaxTempo();
                } else {
                    minimumTempo = 0;
                    maximumTempo = 0;
                }
            } else {
                if (settings.isShowIndividualTempi()) {
                    minimumTempo = element.getEffectiveMinTempo();
                    maximumTempo = element.getEffectiveMaxTempo();
                } else {
                    minimumTempo = 0;
                    maximumTempo = 0;
                }
            }

            // The minimum duration starts as the element's maximum duration. It becomes 0 for the
            // full-song constant and for Interval templates, and the value goes to
            // DurationHelper.getPlaybackDuration.
            int expectedDuration = DurationHelper.getMaxDuration(element);
            int minimumDuration = expectedDuration;
            if (minimumDuration == Constants.DurationFullSong || element.getTemplateType() == TemplateType.Interval) {
                minimumDuration = 0;
            }

            for (Media song: getAllMedia(element)) {
                double adjustedTempo = TempoHelper.getAdjustedTempo(element, song.getOriginalTempo());
                double playbackTempo = TempoHelper.getPlaybackTempo(element, adjustedTempo, minimumTempo, maximumTempo);

                // Written as a negated comparison so that NaN is rejected along with negative
                // tempos; a tempo of exactly 0 passes.
                if (!(playbackTempo >= 0)) continue;

                double speed = TempoHelper.getSpeedForTempo(element, song.getOriginalTempo(), playbackTempo);
                double playbackDuration = DurationHelper.getPlaybackDuration(element, song.getOriginalDuration(), speed, minimumDuration);

                // Rejects zero, negative and NaN durations, so only songs with a positive playback
                // length become valid.
                if (!(playbackDuration > 0)) continue;

                Song validSong = new Song();
                validSong.setArtist(song.getArtist());
                validSong.setTitle(song.getTitle());
                validSong.setGenre(song.getGenre());
                // Media without a file path are skipped even after passing both checks, so they
                // never appear in a result.
                if (song.getMediaStoreFilePath() != null) {
                    validSong.setMediaStoreFilePath(song.getMediaStoreFilePath());
                    validSong.setMediaStoreId(song.getMediaStoreId());
                    validSong.setOriginalTempo(song.getOriginalTempo());
                    validSong.setPlaybackTempo(playbackTempo);
                    validSong.setOriginalDuration(song.getOriginalDuration());
                    validSong.setPlaybackDuration(playbackDuration);
                    validSong.setSpeed(speed);
                    validSong.setMimeType(song.getMimeType());
                    validSong.setSampleRate(song.getSampleRate());
                    validSongs.add(validSong);
                    // The break follows the add, so with onlyFindOne the list holds exactly the
                    // first valid song, or none.
                    if (onlyFindOne) break;
                }
            }

        }
        return validSongs;
    }

    /**
     * Songs come from the in-memory map; every other type is read from the stored collections
     * table.
     */
    public static ArrayList<Media> getAllMediaItems(MediaType mediaType) {
        if (mediaType == MediaType.Song) {
            return getAllMedia();
        } else {
            return getAllMediaCollections(mediaType);
        }
    }

    private static ArrayList<Media> getAllMediaCollections(MediaType mediaType) {
        return SharedApplication.getDBHelper().getAllMediaCollections(mediaType);
    }

    /**
     * Copies the map's values into a new list in ascending id order, so changes to the list do not
     * touch the map.
     */
    private static ArrayList<Media> getAllMedia() {
        ArrayList<Media> allSongs = new ArrayList<>();
        for (int i = 0; i < mLocalDatabaseSongs.size(); i++) {
            allSongs.add(mLocalDatabaseSongs.valueAt(i));
        }
        return allSongs;
    }

    /**
     * Title of the stored collection with that type and id, or an empty string when there is no
     * such row.
     */
    private static String getMediaCollectionName(MediaType mediaType, String mediaStoreId) {
        Media tableResult = SharedApplication.getDBHelper().getMediaCollection(mediaType, mediaStoreId);
        if (tableResult != null) {
            return tableResult.getTitle();
        } else {
            return "";
        }
    }

    /**
     * Parses the id as a long, so a non-numeric value throws NumberFormatException. A song missing
     * from the map yields the title of a new Media rather than a failed lookup.
     */
    private static String getMediaName(String mediaStoreId) {
        return mLocalDatabaseSongs.get(Long.parseLong(mediaStoreId), new Media()).getTitle();
    }

    /**
     * Members are read live from MediaStore and kept in cursor order. Each member is looked up in
     * the imported map, so songs outside the media folder or not yet imported are left out.
     */
    private static ArrayList<Media> getAllMediaForPlaylist(long mediaStoreId) {
        ArrayList<Media> songs = new ArrayList<>();

        Cursor playlistCursor = SharedApplication.getContext().getContentResolver()
                .query(MediaStore.Audio.Playlists.Members.getContentUri("external", mediaStoreId),
                        new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);

        int playlistSongId;
        Media song;
        // moveToFirst is checked before the do-while, so an empty playlist skips the loop and
        // returns an empty list.
        if (playlistCursor != null && playlistCursor.moveToFirst()) {
            do {
                playlistSongId = playlistCursor.getInt(playlistCursor
                        .getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                // The int id is widened to long for the lookup.
                song = mLocalDatabaseSongs.get(playlistSongId);
                if (song != null) songs.add(song);
            } while (playlistCursor.moveToNext());
        }
        if (playlistCursor != null) playlistCursor.close();
        return songs;
    }

    /**
     * Songs are matched by album title, not album id: every imported song whose album text equals
     * the stored collection title is included. An unknown id gives an empty title, which matches
     * only songs whose album is an empty string.
     */
    private static ArrayList<Media> getAllMediaForAlbum(long mediaStoreId) {
        ArrayList<Media> songs = new ArrayList<>();
        final String albumName = getMediaCollectionName(MediaType.Album, String.valueOf(mediaStoreId));

        Media song;
        for (int i = 0; i < mLocalDatabaseSongs.size(); i++) {
            song = mLocalDatabaseSongs.valueAt(i);
            if (song.getAlbum() != null && song.getAlbum().equals(albumName)) {
                songs.add(song);
            }
        }

        return songs;
    }

    /**
     * Genre membership is matched on the genre title set during import, which holds one genre per
     * song. A song therefore counts only for the genre it kept in refreshSongsFromMediaStore.
     */
    private static ArrayList<Media> getAllMediaForGenre(long mediaStoreId) {
        ArrayList<Media> songs = new ArrayList<>();
        final String genreName = getMediaCollectionName(MediaType.Genre, String.valueOf(mediaStoreId));

        Media song;
        for (int i = 0; i < mLocalDatabaseSongs.size(); i++) {
            song = mLocalDatabaseSongs.valueAt(i);
            if (song.getGenre() != null && song.getGenre().equals(genreName)) {
                songs.add(song);
            }
        }

        return songs;
    }

    /**
     * The folder path gets a trailing slash before the prefix test, so /music/a matches
     * /music/a/x.mp3 but not /music/ab/y.mp3. Songs in subfolders at any depth are included.
     */
    private static ArrayList<Media> getAllMediaForFolder(String folderPath) {
        ArrayList<Media> songs = new ArrayList<>();

        Media song;
        for (int i = 0; i < mLocalDatabaseSongs.size(); i++) {
            song = mLocalDatabaseSongs.valueAt(i);
            if (song.getMediaStoreFilePath().startsWith(folderPath + "/")) {
                songs.add(song);
            }
        }

        return songs;
    }

    /**
     * Preview is offered only in the full version and only for single songs, not collections.
     */
    public static boolean canPreviewMediaItem(Media mediaItem) {
        return (SharedApplication.isFullVersion() && mediaItem.getMediaType() == MediaType.Song);
    }

    /**
     * Starts a new MiniPlayer on the item and shows a dialog with its headline and sublines.
     * Dismissing the dialog stops the player created by this call, through the shared field.
     */
    public static void previewMediaItem(Media mediaItem, Activity activity) {
        mMiniPlayer = new MiniPlayer();
        mMiniPlayer.play(mediaItem);
        new android.app.AlertDialog.Builder(activity)
                .setTitle(mediaItem.getHeadlineLeft())
                .setMessage(mediaItem.getSublinesLeft() + "\n" + mediaItem.getHeadlineRight() + "\n" + mediaItem.getSublinesRight())
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mMiniPlayer.stop();
                    }
                })
                .show();
    }

    /**
     * Does nothing if no preview has been started yet.
     */
    public static void stopPreview() {
        if (mMiniPlayer != null) {
            mMiniPlayer.stop();
        }
    }

    /**
     * Resolves an element's applicable media into songs. Song, Playlist, Album and Genre parse the
     * stored value as a long id, while Folder uses it as a path. A song id missing from the map
     * gives an empty list, and any other media type also gives an empty list.
     */
    private static ArrayList<Media> getAllMedia(Element element) {
        switch (element.getApplicableMediaType()) {
            case Song:
                ArrayList<Media> songs = new ArrayList<>();
                Media song = mLocalDatabaseSongs.get(Long.parseLong(element.getApplicableMedia()));
                if (song != null) songs.add(song);
                return songs;
            case Playlist:
                return getAllMediaForPlaylist(Long.parseLong(element.getApplicableMedia()));
            case Album:
                return getAllMediaForAlbum(Long.parseLong(element.getApplicableMedia()));
            case Genre:
                return getAllMediaForGenre(Long.parseLong(element.getApplicableMedia()));
            case Folder:
                return getAllMediaForFolder(element.getApplicableMedia());
        }
        return new ArrayList<>();
    }

    /**
     * Runs after each background import. It queries the genres again and gives each Dance template
     * with no media the best-matching genre id. Templates that already have media, or that find no
     * match (id 0), are left unchanged.
     */
    private static void assignDefaultGenresToTemplates() {
        LongSparseArray<Media> genres = getMediaStoreGenres();
        for (Template template: Template.getAllByType(TemplateType.Dance)) {
            if (template.getMedia().equals("")) {
                long genreId = getDefaultGenre(template.getName(), genres);
                if (genreId != 0) {
                    template.setMedia(String.valueOf(genreId), false);
                }
            }
        }
    }

    /**
     * Builds upper-case candidate genre names by comparing the template name with the localized
     * built-in template names. It then returns the id of the matching genre with the most songs,
     * or 0 if no genre matches. A name that equals no built-in template leaves the list empty,
     * which also gives 0.
     */
    private static long getDefaultGenre(String templateName, LongSparseArray<Media> genres) {
        ArrayList<String> possibleGenres = new ArrayList<>();

        // A null template name returns 0 before any string comparison.
        if (templateName == null) return 0;

        if (templateName.equals(SharedApplication.getContext().getString(R.string.template_standard_waltz_name))
                || templateName.equals(SharedApplication.getContext().getString(R.string.template_smooth_waltz_name))) {
            // Candidates and genre titles are both upper-cased with the default locale, so the
            // match ignores case. Short codes are added already in capitals.
            possibleGenres.add("Waltz".toUpperCase());
            possibleGenres.add("English Waltz".toUpperCase());
            possibleGenres.add("Slow Waltz".toUpperCase());
            possibleGenres.add(("Walzer").toUpperCase());
            possibleGenres.add(("Langsamer Walzer").toUpperCase());
            possibleGenres.add(("Vals").toUpperCase());
            possibleGenres.add(("Engelsk Vals").toUpperCase());
            possibleGenres.add(("Valzer Lento").toUpperCase());
            possibleGenres.add(("Valzer Inglese").toUpperCase());

            // Russian
            possibleGenres.add("Медленный вальс".toUpperCase());
            possibleGenres.add("Вальс".toUpperCase());

            possibleGenres.add(("Langsamer_Walzer").toUpperCase());
            possibleGenres.add(("Langs.Walzer").toUpperCase());
            possibleGenres.add("SW");
            possibleGenres.add("LW");
            possibleGenres.add("VL");
            possibleGenres.add("LA");
            possibleGenres.add("WA");
            possibleGenres.add("W");
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_standard_tango_name))
                || templateName.equals(SharedApplication.getContext().getString(R.string.template_smooth_tango_name))) {
            possibleGenres.add("Tango".toUpperCase());

            // Russian
            possibleGenres.add("Танго".toUpperCase());

            possibleGenres.add("TG");
            possibleGenres.add("TA");
            possibleGenres.add("T");
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_standard_viennese_waltz_name))
                || templateName.equals(SharedApplication.getContext().getString(R.string.template_smooth_viennese_waltz_name))) {
            possibleGenres.add("Viennese Waltz".toUpperCase());
            possibleGenres.add("Wienerwalzer".toUpperCase());
            possibleGenres.add(("Wiener_Walzer").toUpperCase());
            possibleGenres.add(("Wiener Walzer").toUpperCase());
            possibleGenres.add("Wienervals".toUpperCase());
            possibleGenres.add("Valzer Viennese".toUpperCase());

            // Russian
            possibleGenres.add("Венский вальс".toUpperCase());

            possibleGenres.add("V Waltz".toUpperCase());
            possibleGenres.add("V-Waltz".toUpperCase());
            possibleGenres.add("VW");
            possibleGenres.add("WW");
            possibleGenres.add("VV");
            possibleGenres.add("V");
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_standard_slow_foxtrot_name))
                || templateName.equals(SharedApplication.getContext().getString(R.string.template_smooth_foxtrot_name))) {
            possibleGenres.add("Slowfox".toUpperCase());
            possibleGenres.add("Slow Foxtrot".toUpperCase());
            possibleGenres.add("Foxtrot".toUpperCase());
            possibleGenres.add(("Фокстрот").toUpperCase());

            possibleGenres.add(("Slowfoxtrott").toUpperCase());
            possibleGenres.add(("Slow_Foxtrott").toUpperCase());

            possibleGenres.add("SF");
            possibleGenres.add("FT");
            possibleGenres.add("F");
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_standard_quickstep_name))) {
            possibleGenres.add("Quickstep".toUpperCase());
            possibleGenres.add(("Квикстеп").toUpperCase());
            possibleGenres.add("QS");
            possibleGenres.add("QU");
            possibleGenres.add("Q");
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_latin_samba_name))) {
            possibleGenres.add("Samba".toUpperCase());
            possibleGenres.add(("Самба").toUpperCase());
            possibleGenres.add("SB");
            possibleGenres.add("SA");
            possibleGenres.add("S");
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_latin_cha_cha_cha_name))
                || templateName.equals(SharedApplication.getContext().getString(R.string.template_rhythm_cha_cha_name))) {
            possibleGenres.add("Cha Cha".toUpperCase());
            possibleGenres.add("Cha Cha Cha".toUpperCase());
            possibleGenres.add("Cha-Cha".toUpperCase());
            possibleGenres.add("Cha-Cha-Cha".toUpperCase());

            // Russian
            possibleGenres.add("Ча-ча-ча".toUpperCase());
            possibleGenres.add("Ча-ча".toUpperCase());

            possibleGenres.add(("CC"));
            possibleGenres.add("CH");
            possibleGenres.add("ChaCha".toUpperCase());
            possibleGenres.add("C");
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_latin_rumba_name))
                || templateName.equals(SharedApplication.getContext().getString(R.string.template_rhythm_rumba_name))) {
            possibleGenres.add("Rumba".toUpperCase());
            possibleGenres.add(("Румба").toUpperCase());
            possibleGenres.add(("RU"));
            possibleGenres.add(("RB"));
            possibleGenres.add(("R"));
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_latin_paso_doble_name))) {
            possibleGenres.add("Paso".toUpperCase());
            possibleGenres.add("Pasodoble".toUpperCase());
            possibleGenres.add("Paso Doble".toUpperCase());
            possibleGenres.add(("Пасодобль").toUpperCase());
            possibleGenres.add(("PD"));
            possibleGenres.add(("PA"));
            possibleGenres.add(("P"));
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_latin_jive_name))) {
            possibleGenres.add("Jive".toUpperCase());
            possibleGenres.add(("Джайв").toUpperCase());
            possibleGenres.add(("JI"));
            possibleGenres.add(("JV"));
            possibleGenres.add(("J"));
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_rhythm_bolero_name))) {
            possibleGenres.add("Bolero".toUpperCase());
            possibleGenres.add(("Болеро").toUpperCase());
            possibleGenres.add(("BO"));
            possibleGenres.add(("B"));
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_rhythm_east_coast_swing_name))) {
            possibleGenres.add("East Coast Swing".toUpperCase());
            possibleGenres.add(("EC Swing").toUpperCase());
            possibleGenres.add(("Восточное побережье свинг").toUpperCase());
            possibleGenres.add(("EC"));
            possibleGenres.add(("ECS"));
            possibleGenres.add(("E"));
        } else if (templateName.equals(SharedApplication.getContext().getString(R.string.template_rhythm_mambo_name))) {
            possibleGenres.add("Mambo".toUpperCase());
            possibleGenres.add(("Мамбо").toUpperCase());
            possibleGenres.add(("MB"));
            possibleGenres.add(("MA"));
            possibleGenres.add(("M"));
        }

        // Because the comparison is strict, a later genre with an equal song count does not
        // replace the first one found. Example: "WALTZ" with 12 songs and "W" with 30 both match a
        // waltz template, and the "W" genre's id is returned.
        long foundGenreId = 0, foundGenreNumberOfSongs = 0;
        Media genre;
        for (int i = 0; i < genres.size(); i++) {
            genre = genres.valueAt(i);
            // A genre must both be a candidate name and beat the best count so far, which also
            // excludes genres with zero songs.
            if (possibleGenres.contains(genre.getTitle().toUpperCase()) && genre.getNumberOfSongs() > foundGenreNumberOfSongs) {
                // Keep the matching genre with the most songs
                foundGenreId = genre.getMediaStoreId();
                foundGenreNumberOfSongs = genre.getNumberOfSongs();
            }
        }
        return foundGenreId;
    }

    /**
     * Returns "<type text>: <media name>", or the no-media text when nothing is assigned.
     */
    public static String getApplicableMediaInformationText(Element element) {
        if (element.getApplicableMedia().equals("")) {
            return SharedApplication.getContext().getString(R.string.no_media);
        } else {
            return element.getApplicableMediaType().getText() + ": " + getApplicableMediaText(element);
        }
    }

    /**
     * Single songs are named from the in-memory map, and collections from the stored collection
     * titles. Any other media type falls through to the no-media text, read here from the
     * activity.
     */
    public static String getApplicableMediaText(Element element) {
        if (element.getApplicableMedia().equals("")) {
            return SharedApplication.getContext().getString(R.string.no_media);
        } else {

            switch (element.getApplicableMediaType()) {
                case Song:
                    return getMediaName(element.getApplicableMedia());
                case Playlist:
                case Album:
                case Genre:
                case Folder:
                    return getMediaCollectionName(element.getApplicableMediaType(), element.getApplicableMedia());
            }

            return SharedApplication.getActivity().getString(R.string.no_media);
        }
    }

    /**
     * Returns the id of the first playlist with exactly this name, or 0 if there is none. The name
     * is quoted with sqlEscapeString before it goes into the selection.
     */
    static long getMediaIdForPlaylist(String name) {
        long mediaStoreId = 0;
        Cursor cursor = SharedApplication.getContext().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + " = " + DatabaseUtils.sqlEscapeString(name), null, null);
        if (cursor != null && cursor.moveToFirst()) {
            mediaStoreId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
        }
        if (cursor != null) cursor.close();
        return mediaStoreId;
    }

    /**
     * Same lookup as getMediaIdForPlaylist, but for genres; 0 means no genre has that name.
     */
    static long getMediaIdForGenre(String name) {
        long mediaStoreId = 0;
        Cursor cursor = SharedApplication.getContext().getContentResolver().query(android.provider.MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Genres._ID}, MediaStore.Audio.Genres.NAME + " = " + DatabaseUtils.sqlEscapeString(name), null, null);
        if (cursor != null && cursor.moveToFirst()) {
            mediaStoreId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
        }
        if (cursor != null) cursor.close();
        return mediaStoreId;
    }

    /**
     * Matches the full file path exactly rather than as a prefix, and returns 0 when MediaStore
     * has no row for it.
     */
    static long getMediaIdForSong(String filePath) {
        long mediaStoreId = 0;
        Cursor cursor = SharedApplication.getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + " = " + DatabaseUtils.sqlEscapeString(filePath), null, null);
        if (cursor != null && cursor.moveToFirst()) {
            mediaStoreId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        }
        if (cursor != null) cursor.close();
        return mediaStoreId;
    }

    /**
     * Takes the snapshots that updateMediaAfterDatabaseRestore matches against and writes back, so
     * it must run before that method.
     */
    static void getAllDeviceMediaCollectionsFromDB() {
        mLocalDatabasePlaylists = SharedApplication.getDBHelper().getAllMediaCollections(MediaType.Playlist);
        mLocalDatabaseAlbums = SharedApplication.getDBHelper().getAllMediaCollections(MediaType.Album);
        mLocalDatabaseGenres = SharedApplication.getDBHelper().getAllMediaCollections(MediaType.Genre);
        mLocalDatabaseFolders = SharedApplication.getDBHelper().getAllMediaCollections(MediaType.Folder);
    }

    /**
     * Two passes: first a collection with the same MediaStore id and equal title, then any
     * collection with an equal title. Null titles never match. Example: a playlist titled "Warmup"
     * stored with id 5 but now listed with id 9 fails the first pass and is found by title in the
     * second.
     */
    private static Media getNewMediaMatchingOldMedia(ArrayList<Media> newMediaList, Media oldMedia) {
        for (int i = 0; i < newMediaList.size(); i++) {
            if (newMediaList.get(i).getMediaStoreId() == oldMedia.getMediaStoreId()
                    && newMediaList.get(i).getTitle() != null
                    && oldMedia.getTitle() != null
                    && newMediaList.get(i).getTitle().equals(oldMedia.getTitle())) {
                return newMediaList.get(i);
            }
        }
        for (int i = 0; i < newMediaList.size(); i++) {
            if (newMediaList.get(i).getTitle() != null
                    && oldMedia.getTitle() != null
                    && newMediaList.get(i).getTitle().equals(oldMedia.getTitle())) {
                return newMediaList.get(i);
            }
        }
        return null;
    }

    /**
     * Song matches need the same id in the imported map and an equal title; no title-only fallback
     * is tried for songs. Collections go through the list search, a null input returns null, and
     * any other type leaves the result null.
     */
    private static Media getNewMediaMatchingOldMedia(Media oldMedia) {
        Media newMedia = null;
        if (oldMedia != null) {
            switch (oldMedia.getMediaType()) {
                case Song:
                    newMedia = mLocalDatabaseSongs.get(oldMedia.getMediaStoreId());
                    if (newMedia != null
                            && newMedia.getTitle() != null
                            && oldMedia.getTitle() != null
                            && newMedia.getTitle().equals(oldMedia.getTitle())) {
                        return newMedia;
                    }
                    return null;
                case Playlist:
                    newMedia = getNewMediaMatchingOldMedia(mLocalDatabasePlaylists, oldMedia);
                    break;
                case Album:
                    newMedia = getNewMediaMatchingOldMedia(mLocalDatabaseAlbums, oldMedia);
                    break;
                case Genre:
                    newMedia = getNewMediaMatchingOldMedia(mLocalDatabaseGenres, oldMedia);
                    break;
                case Folder:
                    newMedia = getNewMediaMatchingOldMedia(mLocalDatabaseFolders, oldMedia);
                    break;
            }
        }
        return newMedia;
    }

    /**
     * For every template and step with media, reads the old record from the restored database,
     * finds its match in the current media, and repoints the element when it changed. Folders
     * compare file paths and other types compare ids. Afterwards the media tables are rewritten
     * from the in-memory songs and the collection snapshots, so those must already be loaded.
     */
    static void updateMediaAfterDatabaseRestore() {
        // Get all templates with media and point them to the matching new media.
        ArrayList<Template> templates = SharedApplication.getDBHelper().getAllTemplatesWithMedia();
        Template template;
        MediaType mediaType;
        Media oldMedia, newMedia;
        for (int i = 0; i < templates.size(); i++) {
            template = templates.get(i);
            mediaType = template.getMediaType();
            // The old record is looked up by the element's media type and stored media value, so a
            // null result means no matching row, and getNewMediaMatchingOldMedia then returns
            // null.
            oldMedia = SharedApplication.getDBHelper().getMediaCollection(mediaType, template.getMedia());
            newMedia = getNewMediaMatchingOldMedia(oldMedia);
            if (newMedia != null) {
                switch (mediaType) {
                    case Folder:
                        // A folder element is repointed only when both records carry a file path
                        // and the paths differ; otherwise it keeps its stored value.
                        if (newMedia.getMediaStoreFilePath() != null && oldMedia.getMediaStoreFilePath() != null && !newMedia.getMediaStoreFilePath().equals(oldMedia.getMediaStoreFilePath())) {
                            template.setMedia(newMedia.getMediaStoreFilePath(), false);
                        }
                        break;
                    default:
                        // Other types are repointed only when the matched id differs from the old
                        // one, so unchanged media produce no write.
                        if (newMedia.getMediaStoreId() != oldMedia.getMediaStoreId()) {
                            template.setMedia(String.valueOf(newMedia.getMediaStoreId()));
                        }
                }
            }
        }
        // Get all steps with media and point them to the matching new media.
        ArrayList<Step> steps = SharedApplication.getDBHelper().getAllStepsWithMedia();
        Step step;
        for (int i = 0; i < steps.size(); i++) {
            step = steps.get(i);
            mediaType = step.getApplicableMediaType();
            // Steps use their applicable media type but their own stored media value for the
            // lookup.
            oldMedia = SharedApplication.getDBHelper().getMediaCollection(mediaType, step.getMedia());
            newMedia = getNewMediaMatchingOldMedia(oldMedia);
            if (newMedia != null) {
                switch (mediaType) {
                    case Folder:
                        if (newMedia.getMediaStoreFilePath() != null && oldMedia.getMediaStoreFilePath() != null && !newMedia.getMediaStoreFilePath().equals(oldMedia.getMediaStoreFilePath())) {
                            step.setMedia(newMedia.getMediaStoreFilePath(), false);
                        }
                        break;
                    default:
                        if (newMedia.getMediaStoreId() != oldMedia.getMediaStoreId()) {
                            step.setMedia(String.valueOf(newMedia.getMediaStoreId()));
                        }
                }
            }
        }

        // Overwrite the database with the imported data
        SharedApplication.getDBHelper().clearMedia();
        SharedApplication.getDBHelper().clearMediaCollections();
        for (int i = 0; i < mLocalDatabaseSongs.size(); i++) {
            SharedApplication.getDBHelper().addMedia(mLocalDatabaseSongs.valueAt(i));
        }
        for (int i = 0; i < mLocalDatabasePlaylists.size(); i++) {
            SharedApplication.getDBHelper().addMediaCollection(mLocalDatabasePlaylists.get(i));
        }
        for (int i = 0; i < mLocalDatabaseGenres.size(); i++) {
            SharedApplication.getDBHelper().addMediaCollection(mLocalDatabaseGenres.get(i));
        }
        for (int i = 0; i < mLocalDatabaseAlbums.size(); i++) {
            SharedApplication.getDBHelper().addMediaCollection(mLocalDatabaseAlbums.get(i));
        }
        for (int i = 0; i < mLocalDatabaseFolders.size(); i++) {
            SharedApplication.getDBHelper().addMediaCollection(mLocalDatabaseFolders.get(i));
        }
    }

    /**
     * Computes a full valid-song list on a background thread and caches it on the UI thread.
     */
    private static class AsyncTaskValidSongs extends AsyncTask<Element, Void, ArrayList<Song>> {
        private Element mElement = null;

        @Override
        protected ArrayList<Song> doInBackground(Element... elements) {
            // The element is kept in a field because onPostExecute receives only the result list.
            mElement = elements[0];
            return getValidSongs(mElement, false);
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            // Step results are stored only while a session is current, so a result that finishes
            // after the session has closed is dropped. Template results are always stored.
            if (mElement instanceof Template || (mElement instanceof Step && SharedApplication.getCurrentSession() != null)) {
                MediaHelper.setValidSongs(mElement, songs);
            }
        }
    }

    /**
     * Shows the progress dialog, imports and assigns default genres in the background, then
     * dismisses the dialog and resets the counter.
     */
    private static class AsyncTaskRefreshSongsFromMediaStore extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showRefreshProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The counter is nonzero only while an earlier import is counting songs, so a task
            // started during that time skips the import and genre assignment.
            if (mRefreshProgress == 0) {
                refreshSongsFromMediaStore();
                assignDefaultGenresToTemplates();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissRefreshProgressDialog();
            // Resetting the counter here lets the next refresh run and start its progress bar from
            // 0.
            mRefreshProgress = 0;
        }
    }
}
