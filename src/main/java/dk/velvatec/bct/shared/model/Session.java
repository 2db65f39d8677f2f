package dk.velvatec.bct.shared.model;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.fragments.ListFragment;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.helpers.SequenceHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A practice session: its durations, heats and repetitions, and a sequence of steps. A visible
 * session points at a hidden base session holding its last saved snapshot. The setters change only
 * this object; save writes it back. The constructor and getters never open the database, because
 * DatabaseHelper calls them while it creates and upgrades the database.
 */
public class Session extends ListItem {

    /* region Instance variables */

    // Appended to the name while the session differs from its snapshot. No string resource exists
    // for it, so it is a plain marker.
    private static final String SessionChangedMarker = " *";

    // Data fields
    private long mId;
    private long mBaseSessionId;
    private int mDanceDuration;
    private int mDanceDurationOffset;
    private int mDanceDurationVariance;
    private int mFadeDuration;
    private int mFadeDurationOffset;
    private int mHeats;
    private boolean mIndividualDurations;
    private boolean mIndividualTempi;
    private int mIntervalDuration;
    private int mIntervalDurationOffset;
    private long mMostRecentStart;
    private int mPauseDuration;
    private int mPauseDurationOffset;
    private int mPauseDurationVariance;
    private boolean mRandomDurations;
    private int mSequenceRepetitions;
    private boolean mSessionChanged;
    private String mSessionName;
    private int mTempoAdjustment;
    private boolean mIndividualHeats;
    private int mSequenceNo;
    private boolean mShuffleSequence;

    /* endregion */

    /* region Constructors */

    // Model object constructor - the arguments follow the order in which getSessionFromCursor reads
    // the columns, not the table's column order.
    public Session(long id, long baseSessionId, int danceDuration, int danceDurationOffset, int danceDurationVariance, int fadeDuration, int fadeDurationOffset, int heats, boolean individualDurations, boolean individualTempi, int intervalDuration, int intervalDurationOffset, long mostRecentStart, int pauseDuration, int pauseDurationOffset, int pauseDurationVariance, boolean randomDurations, int sequenceRepetitions, boolean sessionChanged, String sessionName, int tempoAdjustment, boolean individualHeats, int sequenceNo, boolean shuffleSequence) {
        // Values are taken as read, with no checks. A base session arrives with baseSessionId 0.
        mId = id;
        mBaseSessionId = baseSessionId;
        mDanceDuration = danceDuration;
        mDanceDurationOffset = danceDurationOffset;
        mDanceDurationVariance = danceDurationVariance;
        mFadeDuration = fadeDuration;
        mFadeDurationOffset = fadeDurationOffset;
        mHeats = heats;
        mIndividualDurations = individualDurations;
        mIndividualTempi = individualTempi;
        mIntervalDuration = intervalDuration;
        mIntervalDurationOffset = intervalDurationOffset;
        mMostRecentStart = mostRecentStart;
        mPauseDuration = pauseDuration;
        mPauseDurationOffset = pauseDurationOffset;
        mPauseDurationVariance = pauseDurationVariance;
        mRandomDurations = randomDurations;
        mSequenceRepetitions = sequenceRepetitions;
        mSessionChanged = sessionChanged;
        mSessionName = sessionName;
        mTempoAdjustment = tempoAdjustment;
        mIndividualHeats = individualHeats;
        mSequenceNo = sequenceNo;
        mShuffleSequence = shuffleSequence;
    }

    /* endregion */

    /* region Getters and Setters */

    // Id
    public long getId() {
        return mId;
    }
    public void setId(long id) {
        mId = id;
    }

    // Base session - the hidden snapshot; 0 on a base session itself, which has no snapshot
    public long getBaseSessionId() {
        return mBaseSessionId;
    }
    public void setBaseSessionId(long baseSessionId) {
        mBaseSessionId = baseSessionId;
    }
    public Session getBaseSession() {
        return getById(mBaseSessionId);
    }

    // Dance duration
    public int getDanceDuration() {
        return mDanceDuration;
    }
    public void setDanceDuration(int danceDuration) {
        mDanceDuration = danceDuration;
    }
    public int getDanceDurationOffset() {
        return mDanceDurationOffset;
    }
    public void setDanceDurationOffset(int danceDurationOffset) {
        mDanceDurationOffset = danceDurationOffset;
    }
    public int getDanceDurationVariance() {
        return mDanceDurationVariance;
    }
    public void setDanceDurationVariance(int danceDurationVariance) {
        mDanceDurationVariance = danceDurationVariance;
    }

    // Fade duration
    public int getFadeDuration() {
        return mFadeDuration;
    }
    public void setFadeDuration(int fadeDuration) {
        mFadeDuration = fadeDuration;
    }
    public int getFadeDurationOffset() {
        return mFadeDurationOffset;
    }
    public void setFadeDurationOffset(int fadeDurationOffset) {
        mFadeDurationOffset = fadeDurationOffset;
    }

    // Heats
    public int getHeats() {
        return mHeats;
    }
    public void setHeats(int heats) {
        mHeats = heats;
    }
    public boolean isIndividualHeats() {
        return mIndividualHeats;
    }
    public void setIndividualHeats(boolean individualHeats) {
        mIndividualHeats = individualHeats;
    }

    // Individual durations and tempi
    public boolean isIndividualDurations() {
        return mIndividualDurations;
    }
    public void setIndividualDurations(boolean individualDurations) {
        mIndividualDurations = individualDurations;
    }
    public boolean isIndividualTempi() {
        return mIndividualTempi;
    }
    public void setIndividualTempi(boolean individualTempi) {
        mIndividualTempi = individualTempi;
    }

    // Interval duration
    public int getIntervalDuration() {
        return mIntervalDuration;
    }
    public void setIntervalDuration(int intervalDuration) {
        mIntervalDuration = intervalDuration;
    }
    public int getIntervalDurationOffset() {
        return mIntervalDurationOffset;
    }
    public void setIntervalDurationOffset(int intervalDurationOffset) {
        mIntervalDurationOffset = intervalDurationOffset;
    }

    // Most recent start - a timestamp in milliseconds; 0 means never started
    public long getMostRecentStart() {
        return mMostRecentStart;
    }
    public void setMostRecentStart(long mostRecentStart) {
        mMostRecentStart = mostRecentStart;
    }

    // Pause duration
    public int getPauseDuration() {
        return mPauseDuration;
    }
    public void setPauseDuration(int pauseDuration) {
        mPauseDuration = pauseDuration;
    }
    public int getPauseDurationOffset() {
        return mPauseDurationOffset;
    }
    public void setPauseDurationOffset(int pauseDurationOffset) {
        mPauseDurationOffset = pauseDurationOffset;
    }
    public int getPauseDurationVariance() {
        return mPauseDurationVariance;
    }
    public void setPauseDurationVariance(int pauseDurationVariance) {
        mPauseDurationVariance = pauseDurationVariance;
    }

    // Random durations
    public boolean isRandomDurations() {
        return mRandomDurations;
    }
    public void setRandomDurations(boolean randomDurations) {
        mRandomDurations = randomDurations;
    }

    // Sequence repetitions
    public int getSequenceRepetitions() {
        return mSequenceRepetitions;
    }
    public void setSequenceRepetitions(int sequenceRepetitions) {
        mSequenceRepetitions = sequenceRepetitions;
    }

    // Session changed - set by save from its third argument
    public boolean isSessionChanged() {
        return mSessionChanged;
    }
    public void setSessionChanged(boolean sessionChanged) {
        // save overwrites this flag from its argument, so setting it alone lasts only until the
        // next save.
        mSessionChanged = sessionChanged;
    }

    // Session name
    public String getSessionName() {
        return mSessionName;
    }
    public void setSessionName(String sessionName) {
        mSessionName = sessionName;
    }
    public String getSessionNameWithSessionChanged() {
        // The marker is added only for display. getSessionName stays unmarked, and the help title
        // uses that.
        return mSessionChanged ? mSessionName + SessionChangedMarker : mSessionName;
    }

    // Tempo adjustment
    public int getTempoAdjustment() {
        return mTempoAdjustment;
    }
    public void setTempoAdjustment(int tempoAdjustment) {
        mTempoAdjustment = tempoAdjustment;
    }

    // Sequence no - the position in the user-defined session order
    public int getSequenceNo() {
        return mSequenceNo;
    }
    public void setSequenceNo(int sequenceNo) {
        mSequenceNo = sequenceNo;
    }

    // Shuffle sequence
    public boolean isShuffleSequence() {
        return mShuffleSequence;
    }
    public void setShuffleSequence(boolean shuffleSequence) {
        mShuffleSequence = shuffleSequence;
    }

    /* endregion */

    /* region Steps */

    // Sequence - the steps after the heat pause, in order, disabled ones included
    public ArrayList<Step> getSequence() {
        // Each call reads the database again; nothing is cached on the session.
        return SharedApplication.getDBHelper().getSequence(this);
    }

    // Enabled steps
    public ArrayList<Step> getEnabledSteps() {
        ArrayList<Step> enabledSteps = new ArrayList<>();
        for (Step step : getSequence()) {
            // A sequence with every step disabled gives an empty list.
            if (step.isEnabled()) enabledSteps.add(step);
        }
        return enabledSteps;
    }

    // Shuffled steps - a new order on every call, so each repetition may differ
    public ArrayList<Step> getShuffledSteps() {
        ArrayList<Step> shuffledSteps = getEnabledSteps();
        // The shuffle works on the fresh list from getEnabledSteps, so the stored sequence order
        // is never touched.
        Collections.shuffle(shuffledSteps);
        return shuffledSteps;
    }

    // Heat pause - the step at sequence number 0, or null if there is none
    public Step getHeatPause() {
        // The heat pause is kept apart from getSequence, which holds only the steps after it.
        return SharedApplication.getDBHelper().getHeatPauseBySession(this);
    }

    /**
     * The session row has no heat-pause column, so the heat pause is stored at once: the old step
     * at sequence number 0 is replaced by a new one based on the template. The base session keeps
     * its own heat pause until the next snapshot.
     */
    public void setHeatPause(Template template) {
        Step heatPause = getHeatPause();
        // The old step goes first, so the session never holds two steps at sequence number 0.
        if (heatPause != null) heatPause.delete();
        // This uses mId, so the session row must already exist. Nothing is posted and the changed
        // flag is not set here.
        SharedApplication.getDBHelper().createStep(0, mId, template.getId());
    }

    /* endregion */

    /* region ListableObject implementation methods */

    @Override
    public long getListItemId() {
        return mId;
    }

    @Override
    public int getListItemLayout() {
        // Sessions use the same layout as templates: a headline and sublines, no switch.
        return R.layout.listitem_subline;
    }

    @Override
    public String getHeadlineLeft() {
        return getSessionNameWithSessionChanged();
    }

    @Override
    public String getSublinesLeft() {
        // The date line is left out while the session has never been started.
        String mostRecentStart = SharedApplication.getDateString(mMostRecentStart);
        String sublinesString = SequenceHelper.getSequenceText(this);
        if (!mostRecentStart.equals("")) sublinesString += "\n" + mostRecentStart;
        return sublinesString;
    }

    @Override
    public String getHelpTitle(ListFragment listFragment) {
        return getSessionName();
    }

    @Override
    public CharSequence getHelpMessage(ListFragment listFragment) {
        return HelpHelper.getHelpMessageForSessionActions(this);
    }

    /* endregion */

    /* region Static access methods */

    // Get all visible sessions, in the chosen sort order
    public static ArrayList<Session> getAll() {
        return SharedApplication.getDBHelper().getSessionList();
    }

    // Get by ID
    public static Session getById(long id) {
        // The current session is handed out as the same object, so an edit made through one
        // reference is seen by the pickers and the player, which read the current session.
        Session currentSession = SharedApplication.getCurrentSession();
        if (currentSession != null && currentSession.getId() == id) return currentSession;
        return SharedApplication.getDBHelper().getSessionById(id);
    }

    /* endregion */

    /* region Save and delete */

    /**
     * Writes the row and sets the changed flag from sessionChanged: edits pass true, snapshots and
     * copies false, and a rename or a play passes the current value. refreshValidSongs drops the
     * cached valid songs of the steps that the action affects. A null action saves silently.
     */
    public void save(SessionAction sessionAction, boolean refreshValidSongs, boolean sessionChanged) {
        // The flag is set before the write so the stored row carries it.
        mSessionChanged = sessionChanged;
        SharedApplication.getDBHelper().updateSession(this);

        // Caches are cleared after the write and before the post, so listeners reacting to the
        // post find the saved row and no stale song lists.
        if (refreshValidSongs && sessionAction != null) MediaHelper.clearSteps(this, sessionAction);
        if (sessionAction != null) NotificationCenter.postSessionChanged(sessionAction, this);
    }

    // Delete object - the caller posts Deleted itself
    public void delete() {
        SharedApplication.getDBHelper().deleteSession(this);
    }

    /* endregion */
}
