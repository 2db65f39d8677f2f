/*
 * Represents one song as a media item, fixing its media type to Song and its song count to 1.
 * Callers record playback duration, tempo and speed, plus separate log duration and tempo for
 * export. copy() rebuilds these values on a fresh instance. The list and help overrides format the
 * stored values through DurationHelper, TempoHelper and HelpHelper.
 */
package dk.velvatec.bct.shared.model;

import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.fragments.ListFragment;
import dk.velvatec.bct.shared.helpers.DurationHelper;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.TempoHelper;

public class Song extends Media {

    /* region Instance variables */

    // Data fields
    private double mPlaybackDuration = 0;
    /**
     * The playback duration and tempo stay 0 until a setter is called, while speed starts at 1, so
     * an untouched song shows a 0 duration in its list row.
     */
    private double mPlaybackTempo = 0;
    private double mSpeed = 1;

    // LogExport support
    private double mLogDuration = 0;
    /**
     * Log values are kept apart from the playback values, so setting one pair never changes the
     * other; copy() carries both pairs across.
     */
    private double mLogTempo = 0;

    /* endregion */

    /* region Constructors */

    // Generic constructor
    public Song() {
        mMediaType = MediaType.Song;
        mNumberOfSongs = 1;
    }

    // Model object constructor
    public Song(long mediaStoreId, String mediaStoreFilePath, String title, String artist, String album, String genre, final int originalDuration, final int originalTempo, String mimeType, int sampleRate) {
        // Chaining to the generic constructor first sets the Song media type and the song count of
        // 1 before the MediaStore and tag fields are filled in.
        this();

        mMediaStoreId = mediaStoreId;
        mMediaStoreFilePath = mediaStoreFilePath;

        mTitle = title;
        mArtist = artist;
        mAlbum = album;
        mGenre = genre;

        mOriginalDuration = originalDuration;
        mOriginalTempo = originalTempo;

        mMimeType = mimeType;
        mSampleRate = sampleRate;
    }

    /* endregion */

    /* region Getters and Setters */

    // PlaybackDuration
    public void setPlaybackDuration(double duration) {
        mPlaybackDuration = duration;
    }
    /**
     * These getters have package access, so only code in this package reads the playback values
     * directly; getHeadlineRight uses the duration one.
     */
    double getPlaybackDuration() {
        return mPlaybackDuration;
    }

    // PlaybackTempo
    public void setPlaybackTempo(double tempo) {
        mPlaybackTempo = tempo;
    }
    double getPlaybackTempo() {
        return mPlaybackTempo;
    }

    // Speed
    public void setSpeed(double speed) {
        mSpeed = speed;
    }
    double getSpeed() {
        return mSpeed;
    }

    /* endregion */

    /* region Log, copy and list methods */

    // LogDuration
    void setLogDuration(double duration) {
        // The log setters have package access while their getters are public, so code outside the
        // package can read the log values but cannot change them.
        mLogDuration = duration;
    }
    public double getLogDuration() {
        return mLogDuration;
    }

    // LogTempo
    void setLogTempo(double tempo) {
        mLogTempo = tempo;
    }
    public double getLogTempo() {
        return mLogTempo;
    }

    // Copy
    public Song copy() {
        // Starting from the generic constructor gives the copy the Song type and a count of 1,
        // then identity, tags, original values, log values and playback values are assigned field
        // by field.
        Song song = new Song();

        song.mMediaStoreId = mMediaStoreId;
        song.mMediaStoreFilePath = mMediaStoreFilePath;

        song.mTitle = mTitle;
        song.mArtist = mArtist;
        song.mAlbum = mAlbum;
        song.mGenre = mGenre;

        song.mOriginalDuration = mOriginalDuration;
        song.mOriginalTempo = mOriginalTempo;

        song.mLogDuration = mLogDuration;
        song.mLogTempo = mLogTempo;

        song.mPlaybackDuration = mPlaybackDuration;
        song.mPlaybackTempo = mPlaybackTempo;
        song.mSpeed = mSpeed;

        return song;
    }

    @Override public String getHeadlineRight() {
        // The cast drops any fraction before formatting, so a playback duration of 185.9 is shown
        // as the text for 185 seconds.
        return DurationHelper.getDurationTextForSeconds((int) getPlaybackDuration());
    }

    @Override public String getSublinesLeft() {
        // Artist and genre form two lines joined by a newline; a null value is concatenated as the
        // text "null".
        return mArtist + "\n" + mGenre;
    }

    @Override public String getSublinesRight() {
        // The original tempo and the playback tempo are both passed, so the helper can describe
        // the change between them.
        return TempoHelper.getTempoInformationText(mOriginalTempo, mPlaybackTempo);
    }

    /* endregion */

    /* region Overridden methods */

    @Override
    public String getHelpTitle(ListFragment listFragment) {
        return mTitle;
    }

    @Override
    public CharSequence getHelpMessage(ListFragment listFragment) {
        // The message is the same for every song, whichever list fragment asks for it.
        return HelpHelper.getHelpMessageForValidSongsActions();
    }

}
