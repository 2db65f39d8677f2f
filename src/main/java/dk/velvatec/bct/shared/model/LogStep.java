/*
 * LogStep is one recorded dance step of a log, with its stored duration, media and tempo texts.
 * When it is built, it loads its songs once from the database into mLogSongs, and the list display
 * methods read that cached list. addSongs writes new song rows under this step's id.
 */
package dk.velvatec.bct.shared.model;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;

import java.util.ArrayList;

public class LogStep extends ListItem {
	private String mDurationText;
	private long mId;
	private long mLogId;
	private String mMediaText;
	private int mSequenceNo;
	private String mStepText;
	private String mTempoText;

	private ArrayList<LogSong> mLogSongs;

	public LogStep(long mId, String mDurationText, long mLogId, String mMediaText, int mSequenceNo, String mStepText,
			String mTempoText) {
		this.mId = mId;
		this.mDurationText = mDurationText;
		this.mLogId = mLogId;
		this.mMediaText = mMediaText;
		this.mSequenceNo = mSequenceNo;
		this.mStepText = mStepText;
		this.mTempoText = mTempoText;

		// Loaded once here; later getLogSongs calls query the database again, but the display
		// methods use only this cached list.
		mLogSongs = getLogSongs();
	}


	public String getDurationText() {
		return mDurationText;
	}

	public long getId() {
		return mId;
	}

	public long getLogId() {
		return mLogId;
	}

	/**
	 * Runs a fresh database query on each call, not the cached list.
	 */
	public ArrayList<LogSong> getLogSongs() {
		return SharedApplication.getDBHelper().getLogSongsForLogStep(mId);
	}


	public String getMediaText() {
		return mMediaText;
	}


	public int getSequenceNo() {
		return mSequenceNo;
	}


	public String getStepText() {
		return mStepText;
	}


	public String getTempoText() {
		return mTempoText;
	}


	//--- Adding LogSongs --------------------------------------------------------------------------

	void addSongs(ArrayList<Song> songs) {
		// Each song's sequence number is its index in the given list, starting at 0.
		for (int sequenceNo = 0; sequenceNo < songs.size(); sequenceNo++) {
			SharedApplication.getDBHelper().createLogSong(mId, sequenceNo, songs.get(sequenceNo));
		}
	}

	//--- ListItem interface -----------------------------------------------------------------------

	@Override
	public long getListItemId() {
		return getId();
	}

	@Override
	public int getListItemLayout() {
		return R.layout.listitem_media;
	}

	@Override
	public String getHeadlineLeft() {
		return getStepText();
	}

	@Override
	public String getHeadlineRight() {
		// With exactly one song, the song's own details are shown; with zero or several, the
		// step's summary texts are shown.
		return mLogSongs.size() != 1 ? getDurationText() : mLogSongs.get(0).getDurationText();
	}

	@Override
	public String getSublinesLeft() {
		return mLogSongs.size() != 1 ? getMediaText() : mLogSongs.get(0).getTitle() + "\n" +
			mLogSongs.get(0).getArtist();
	}

	@Override
	public String getSublinesRight() {
		// Both cases start with a line break, so the tempo text never sits on the first line.
		return mLogSongs.size() != 1 ? "\n" + getTempoText() : "\n" + mLogSongs.get(0).getTempoText();
	}

}
