/*
 * Log is one stored log record shown as a list item. Its fields are set once in the constructor,
 * and only heats, note and sequence can change afterwards; save and delete hand the object to the
 * shared database helper. addLogSteps records the started steps of a player list by asking the
 * helper to create a log step for each one, and then each new step stores its songs. The list
 * display methods combine the stored texts with a localized tempo label and a formatted date.
 */
package dk.velvatec.bct.shared.model;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.fragments.ListFragment;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.TempoHelper;

import java.util.ArrayList;

public class Log extends ListItem {
	private long  mId;
	private String  mDanceDurationText;
	private int mHeats;
	private String  mIntervalDurationText;
	/**
	 * Raw date value, formatted only for display through SharedApplication.getDateString.
	 */
	private long  mLogDate;
	private String  mNote;
	private String  mPauseDurationText;
	private String  mSequence;
	private int  mSequenceRepetitions;
	private String  mSessionName;
	private int  mTempoAdjustment;

	public Log(long mId, String mDanceDurationText, int mHeats, String mIntervalDurationText, long mLogDate,
			String mNote, String mPauseDurationText, String mSequence, int mSequenceRepetitions, String mSessionName,
			int mTempoAdjustment) {
		this.mId = mId;
		this.mDanceDurationText = mDanceDurationText;
		this.mHeats = mHeats;
		this.mIntervalDurationText = mIntervalDurationText;
		this.mLogDate = mLogDate;
		this.mNote = mNote;
		this.mPauseDurationText = mPauseDurationText;
		this.mSequence = mSequence;
		this.mSequenceRepetitions = mSequenceRepetitions;
		this.mSessionName = mSessionName;
		this.mTempoAdjustment = mTempoAdjustment;
	}

	public String getDanceDurationText() {
		return mDanceDurationText;
	}
	public int getHeats() {
		return mHeats;
	}
	public void setHeats(int heats) {
		this.mHeats = heats;
	}
	public long getId() {
		return mId;
	}
	public String getIntervalDurationText() {
		return mIntervalDurationText;
	}
	public long getLogDate() {
		return mLogDate;
	}
	public String getNote() {
		return mNote;
	}
	public void setNote(String note) {
		this.mNote = note;
	}
	public String getPauseDurationText() {
		return mPauseDurationText;
	}
	public String getSequence() {
		return mSequence;
	}
	public void setSequence(String sequence) {
		this.mSequence = sequence;
	}
	public int getSequenceRepetitions() {
		return mSequenceRepetitions;
	}
	public String getSessionName() {
		return mSessionName;
	}
	public int getTempoAdjustment() {
		return mTempoAdjustment;
	}

	/**
	 * Combines the localized tempo label with the stored adjustment through TempoHelper.
	 */
	private String getTempoAdjustmentText() {
		return TempoHelper.getTempoAdjustmentText(SharedApplication.getContext().getString(R.string.tempo_adjustment),
				getTempoAdjustment());
	}

	/**
	 * Persistence goes through the shared database helper, which takes the whole Log and not just
	 * its id.
	 */
	public void delete() {
		SharedApplication.getDBHelper().deleteLog(this);
	}

	/**
	 * The setters change only this object, so edits to heats, note or sequence reach the database
	 * only after save is called.
	 */
	public void save() {
		SharedApplication.getDBHelper().updateLog(this);
	}

	//--- Adding dance steps -----------------------------------------------------------------------

	public void addLogSteps(ArrayList<PlayerItem> danceSteps) {
		LogStep logStep;

		// sequenceNo is the position in the full step list, unstarted steps included, so stored
		// numbers can have gaps: if steps 0 and 2 started but step 1 did not, the log steps get
		// numbers 0 and 2.
		for (int sequenceNo = 0; sequenceNo < danceSteps.size(); sequenceNo++) {
			PlayerItem danceStep = danceSteps.get(sequenceNo);
			// Steps that never started are left out of the log.
			if (danceStep.mStarted) {
				// The returned LogStep carries the new step's id, which addSongs uses to link each
				// song row to this step.
				logStep = SharedApplication.getDBHelper().createLogStep(mId, sequenceNo, danceStep);
				logStep.addSongs(danceStep.getSongs());
			}
		}
	}

	//--- ListItem interface -----------------------------------------------------------------------

	@Override
	public long getListItemId() {
		return mId;
	}

	@Override
	public int getListItemLayout() {
		return R.layout.listitem_subline_button;
	}

	@Override
	public String getHeadlineLeft() {
		return getSessionName();
	}

	@Override
	public String getSublinesLeft() {
		String sublines;

		// For sequence "A" with 3 heats and 5 repetitions, the first line reads "A (3/5)"; each
		// later value goes on its own line.
		sublines = getSequence() + " (" + getHeats() + "/" + getSequenceRepetitions() + ")";
		sublines += "\n" + getDanceDurationText();
		sublines += "\n" + getPauseDurationText();
		sublines += "\n" + getIntervalDurationText();
		sublines += "\n" + getTempoAdjustmentText();
		sublines += "\n" + SharedApplication.getDateString(mLogDate);

		return sublines;
	}

	@Override
	public Object getListItemDetail() {
		// Returns a Boolean: true only when the note is neither null nor empty.
		return mNote != null && !mNote.equals("") ? true : false;
	}

	@Override
	public CharSequence getHelpMessage(ListFragment fragment) {
		return HelpHelper.getHelpMessageForLogActions();
	}

}
