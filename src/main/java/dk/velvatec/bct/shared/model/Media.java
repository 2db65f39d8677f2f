/*
 * Media is one entry of the media library: a single song, a folder, or another MediaType that
 * groups songs. Its type decides most behavior: the list id, the value from getMedia, and what the
 * headline and sublines show. Songs show duration, artist, genre and tempo; folders show the last
 * part of their title path on the headline, and the rest of the path plus a song count below it.
 * The string getters for path, title and MIME type return "" in place of null.
 */
package dk.velvatec.bct.shared.model;

import android.content.Context;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.fragments.ListFragment;
import dk.velvatec.bct.shared.helpers.DurationHelper;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.TempoHelper;

public class Media extends ListItem {
	private boolean mMediaFolder;
	/**
	 * Defaults: empty album, artist and genre, type Song and a count of 1, used by any constructor
	 * that does not set them.
	 */
	String mAlbum =  "";
	private long mId;
	String mArtist =  "";
	String mGenre =  "";
	long mMediaStoreId;

	String mMediaStoreFilePath;
	MediaType mMediaType =  MediaType.Song;
	int mNumberOfSongs =  1;
	int mOriginalDuration =  0;
	int mOriginalTempo =  0;
	String mTitle;
	String mMimeType;
	int mSampleRate;

	public Media() {

	}

	/**
	 * Short form for folders and groups: album, artist and genre keep their "" defaults.
	 */
	public Media(long id, long mediaStoreId, MediaType mediaType, String title, int numberOfSongs) {
		mId = id;
		mMediaStoreId = mediaStoreId;
		mMediaType = mediaType;
		mTitle = title;
		mNumberOfSongs = numberOfSongs;
	}

	/**
	 * Full song form; the type stays at its default Song and the count at 1.
	 */
	public Media(long id, long mediaStoreId, String mediaStoreFilePath, String title, String artist, String album,
			String genre, int duration, int tempo, String mimeType, int sampleRate) {
		mId = id;
		mMediaStoreId = mediaStoreId;
		mMediaStoreFilePath = mediaStoreFilePath;
		mTitle = title;
		mArtist = artist;
		mAlbum = album;
		mGenre = genre;
		mOriginalDuration = duration;
		mOriginalTempo = tempo;
		mMimeType = mimeType;
		mSampleRate = sampleRate;
	}


	//--- Accessor methods -------------------------------------------------------------------------

	public void setAlbum(String album) {
		mAlbum = album;
	}

	public String getAlbum() {
		return mAlbum;
	}


	public void setArtist(String artist) {
		mArtist = artist;
	}

	public String getArtist() {
		return mArtist;
	}

	public void setGenre(String genre) {
		mGenre = genre;
	}

	public String getGenre() {
		return mGenre;
	}

	public void setId(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}

	public void setMediaStoreFilePath(String mediaStoreFilePath) {
		mMediaStoreFilePath = mediaStoreFilePath;
	}

	public String getMediaStoreFilePath() {
		// Returns "" when no path is set.
		return mMediaStoreFilePath != null ? mMediaStoreFilePath : "";
	}

	public void setMediaStoreId(long mediaStoreId) {
		mMediaStoreId = mediaStoreId;
	}

	public long getMediaStoreId() {
		return mMediaStoreId;
	}

	public void setMediaType(MediaType mediaType) {
		mMediaType = mediaType;
	}

	public MediaType getMediaType() {
		return mMediaType;
	}

	public void setOriginalDuration(int originalDuration) {
		mOriginalDuration = originalDuration;
	}

	public int getOriginalDuration() {
		return mOriginalDuration;
	}

	public void setOriginalTempo(int originalTempo) {
		mOriginalTempo = originalTempo;
	}

	public int getOriginalTempo() {
		return mOriginalTempo;
	}

	public void setNumberOfSongs(int mNumberOfSongs) {
		this.mNumberOfSongs = mNumberOfSongs;
	}

	public int getNumberOfSongs() {
		return mNumberOfSongs;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return mTitle != null ? mTitle : "";
	}

	public void setMimeType(String mimeType) {
		this.mMimeType = mimeType;
	}

	public String getMimeType() {
		return mMimeType != null ? mMimeType : "";
	}

	public void setSampleRate(int sampleRate) {
		this.mSampleRate = sampleRate;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	/**
	 * A folder returns its title, which holds a path; any other type returns its media store id as
	 * text, so id 42 gives "42".
	 */
	public String getMedia() {
		switch (mMediaType) {
		case Folder:
			return mTitle;
		default:
			return String.valueOf(mMediaStoreId);
		}
	}

	/**
	 * When this flag is set, getHeadlineLeft shortens the title to its last path component even if
	 * the type is not Folder.
	 */
	public void setMediaFolder(boolean folder) {
		mMediaFolder = folder;
	}


	//--- ListItem interface -----------------------------------------------------------------------

	@Override
	public long getListItemId() {
		// Folders use their own id; every other type uses the media store id.
		switch (mMediaType) {
		case Folder:
			return mId;
		default:
			return mMediaStoreId;
		}
	}
	@Override
	public int getListItemLayout() {
		return R.layout.listitem_media;
	}

	/**
	 * Returns everything before the last slash: "/music/pop/a" gives "/music/pop", and a title
	 * with no slash gives "".
	 */
	private String getFirstPathComponent(String filePath) {
		int lastSlash;

		lastSlash = filePath.lastIndexOf("/");
		return lastSlash >= 0 ? filePath.substring(0, lastSlash) : "";
	}

	private String getLastPathComponent(String filePath) {
		// With no slash, lastIndexOf returns -1, so the substring starts at 0 and the whole string
		// is returned; "/music/pop" gives "pop".
		return filePath.substring(filePath.lastIndexOf("/") + 1);
	}

	@Override
	public String getHeadlineLeft() {
		// getTitle turns a null title into "" before it is split.
		return (mMediaFolder || mMediaType == MediaType.Folder) ? getLastPathComponent(getTitle()) : getTitle();
	}

	@Override
	public String getHeadlineRight() {
		switch (mMediaType) {
		case Song:
			return DurationHelper.getDurationTextForSeconds(mOriginalDuration);
		case Folder:
			return "";
		default:
			return "";
		}
	}

	@Override
	public String getSublinesLeft() {
		switch (mMediaType) {
		case Song:
			return mArtist + "\n" + mGenre;
		case Folder:
			// A count of 1 uses the singular word and a count above 1 the plural; a count of 0
			// also uses the singular.
			return getFirstPathComponent(mTitle) + "\n" + mNumberOfSongs + " " +
				(mNumberOfSongs > 1 ? SharedApplication.getContext().getString(R.string.songs) : SharedApplication.getContext().getString(R.string.song));
		default:
			return mNumberOfSongs + " " + (mNumberOfSongs > 1 ? SharedApplication.getContext().getString(R.string.songs) : SharedApplication.getContext().getString(R.string.song));
		}
	}

	@Override
	public String getSublinesRight() {
		String tempoText = "";

		switch (mMediaType) {
		case Song:
			// The original tempo is passed as both arguments, so the text describes the song at
			// its unchanged tempo.
			tempoText = TempoHelper.getTempoInformationText(mOriginalTempo, mOriginalTempo);
			break;
		case Folder:
			break;
		default:
			break;
		}

		return tempoText;
	}


	@Override
	public String getHelpTitle(ListFragment fragment) {
		return mTitle;
	}

	@Override
	public CharSequence getHelpMessage(ListFragment fragment) {
		return HelpHelper.getHelpMessageForMediaActions(this);
	}

}
