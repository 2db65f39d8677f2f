/*
 * LogSong is one song row stored under a log step, with its display texts already formatted. The
 * fields are set only through the constructor and are read back by the list interface: title and
 * duration on the headline, artist and tempo on the sublines. mSequenceNo is the song's position
 * within its step, as given when addSongs creates the row.
 */
package dk.velvatec.bct.shared.model;

import dk.velvatec.bct.shared.R;

public class LogSong extends ListItem {
	private String mArtist;
	private String mDurationText;
	private long mId;
	private long mLogStepId;
	private int mSequenceNo;
	private String mTempoText;
	private String mTitle;

	public LogSong(long mId, String mArtist, String mDurationText, long mLogStepId, int mSequenceNo,
			String mTempoText, String mTitle) {
		this.mId = mId;
		this.mArtist = mArtist;
		this.mDurationText = mDurationText;
		this.mLogStepId = mLogStepId;
		this.mSequenceNo = mSequenceNo;
		this.mTempoText = mTempoText;
		this.mTitle = mTitle;
	}

	public String getArtist() {
		return mArtist;
	}

	public String getDurationText() {
		return mDurationText;
	}

	public long getId() {
		return mId;
	}

	public long getLogStepId() {
		return mLogStepId;
	}

	public int getSequenceNo() {
		return mSequenceNo;
	}

	public String getTempoText() {
		return mTempoText;
	}

	public String getTitle() {
		return mTitle;
	}

	//--- ListItem interface -----------------------------------------------------------------------

	@Override
	public long getListItemId() {
		return getId();
	}

	@Override
	public int getListItemLayout() {
		// Uses the same media layout as LogStep, so song rows and step rows have the same list
		// slots.
		return R.layout.listitem_media;
	}

	@Override
	public String getHeadlineLeft() {
		return getTitle();
	}

	@Override
	public String getHeadlineRight() {
		return getDurationText();
	}

	@Override
	public String getSublinesLeft() {
		return getArtist();
	}

	@Override
	public String getSublinesRight() {
		return this.getTempoText();
	}

}
