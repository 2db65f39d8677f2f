package dk.velvatec.bct.shared.model;

import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.AudioEngineType;
import dk.velvatec.bct.shared.enums.ColorMode;
import dk.velvatec.bct.shared.enums.HeatType;
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.enums.SortOrder;
import dk.velvatec.bct.shared.enums.TempoMeasuringUnit;
import dk.velvatec.bct.shared.helpers.DatabaseHelper;
import dk.velvatec.bct.shared.helpers.MediaHelper;

/**
 * The single settings row. getInstance hands every caller the same object, so a change made
 * through one reference is seen by all. Unlike Session, each setter writes the row at once and
 * tells listeners through its SettingsAction, where one exists. The constructor and getters never
 * open the database, because DatabaseHelper calls them while it creates the database.
 */
public class Settings {

    /* region Instance variables */

    // The shared object, and the database helper it was read from
    private static Settings mInstance;
    /**
     * This is kept to notice when SharedApplication switches to another helper, as after a
     * restore.
     */
    private static DatabaseHelper mInstanceDBHelper;

    // Data fields - the enum settings are kept as their stored int codes
    private long mHeatPauseTemplateId;
    private int mHeatType;
    private String mLicensedDeviceId;
    private String mMediaFolder;
    private boolean mPromptForReview;
    private int mSessionCount;
    private boolean mShowHeats;
    private boolean mShowHelp;
    private boolean mShowIndividualDurations;
    private boolean mShowIndividualTempi;
    private boolean mShowLog;
    private boolean mShowRandomDurations;
    private boolean mShowSequenceRepetitions;
    private boolean mShowTemplates;
    private boolean mShowTempoTolerances;
    private int mTempoMeasuringUnit;
    private boolean mShowIndividualHeats;
    private int mColorMode;
    private int mSessionSortOrder;
    private int mAudioEngineType;

    /* endregion */

    /* region Constructors */

    // Model object constructor - the arguments follow the order in which getSettingsFromCursor
    // reads the columns, not the table's column order.
    public Settings(long heatPauseTemplateId, int heatType, String licensedDeviceId, String mediaFolder, boolean promptForReview, int sessionCount, boolean showHeats, boolean showHelp, boolean showIndividualDurations, boolean showIndividualTempi, boolean showLog, boolean showRandomDurations, boolean showSequenceRepetitions, boolean showTemplates, boolean showTempoTolerances, int tempoMeasuringUnit, boolean showIndividualHeats, int colorMode, int sessionSortOrder, int audioEngineType) {
        mHeatPauseTemplateId = heatPauseTemplateId;
        mHeatType = heatType;
        mLicensedDeviceId = licensedDeviceId;
        mMediaFolder = mediaFolder;
        mPromptForReview = promptForReview;
        mSessionCount = sessionCount;
        mShowHeats = showHeats;
        mShowHelp = showHelp;
        mShowIndividualDurations = showIndividualDurations;
        mShowIndividualTempi = showIndividualTempi;
        mShowLog = showLog;
        mShowRandomDurations = showRandomDurations;
        mShowSequenceRepetitions = showSequenceRepetitions;
        mShowTemplates = showTemplates;
        mShowTempoTolerances = showTempoTolerances;
        mTempoMeasuringUnit = tempoMeasuringUnit;
        mShowIndividualHeats = showIndividualHeats;
        mColorMode = colorMode;
        mSessionSortOrder = sessionSortOrder;
        mAudioEngineType = audioEngineType;
    }

    /* endregion */

    /* region Static access methods */

    /**
     * Reads the row once and keeps it. It is read again only when SharedApplication holds a
     * different database helper, as after a database restore, so callers then see the restored
     * values.
     */
    public static synchronized Settings getInstance() {
        // synchronized makes the check and the read one step, so two threads cannot each read the
        // row and hold different objects.
        DatabaseHelper dbHelper = SharedApplication.getDBHelper();
        // The helpers are compared by reference. References taken before a switch keep the old
        // object and its old values.
        if (mInstance == null || mInstanceDBHelper != dbHelper) {
            mInstance = dbHelper.getSettings();
            mInstanceDBHelper = dbHelper;
        }
        return mInstance;
    }

    /* endregion */

    /* region Getters and Setters */

    // Heat pause template - the template of the heat pause that new sessions get
    public long getHeatPauseTemplateId() {
        return mHeatPauseTemplateId;
    }

    // Heat type
    public HeatType getHeatType() {
        return HeatType.fromInt(mHeatType);
    }
    public void setHeatType(HeatType heatType) {
        mHeatType = heatType.getInt();
        // No action exists for this setting, so it is saved without telling listeners.
        save(null, false);
    }

    // Licensed device id
    public String getLicensedDeviceId() {
        return mLicensedDeviceId;
    }

    // Media folder - the caller refreshes the songs itself
    public String getMediaFolder() {
        return mMediaFolder;
    }
    public void setMediaFolder(String mediaFolder) {
        mMediaFolder = mediaFolder;
        save(null, false);
    }

    // Prompt for review
    public boolean isPromptForReview() {
        return mPromptForReview;
    }
    public void setPromptForReview(boolean promptForReview) {
        mPromptForReview = promptForReview;
        save(null, false);
    }

    // Session count - the number of completed plays, used for the review prompt
    public int getSessionCount() {
        return mSessionCount;
    }
    public void setSessionCount(int sessionCount) {
        mSessionCount = sessionCount;
        // Each increment writes the row at once.
        save(null, false);
    }
    public void incrementSessionCount() {
        setSessionCount(mSessionCount + 1);
    }

    // Show heats
    public boolean isShowHeats() {
        return mShowHeats;
    }
    public void setShowHeats(boolean showHeats) {
        mShowHeats = showHeats;
        save(SettingsAction.ShowHeatsChanged, false);
    }

    // Show help
    public boolean isShowHelp() {
        return mShowHelp;
    }
    public void setShowHelp(boolean showHelp) {
        mShowHelp = showHelp;
        save(SettingsAction.ShowHelpChanged, false);
    }

    // Show individual durations
    public boolean isShowIndividualDurations() {
        return mShowIndividualDurations;
    }
    public void setShowIndividualDurations(boolean showIndividualDurations) {
        mShowIndividualDurations = showIndividualDurations;
        // This passes true because the setting decides which songs are valid. The same holds for
        // individual tempi, random durations, tempo tolerances and the unit.
        save(SettingsAction.ShowIndividualDurationsChanged, true);
    }

    // Show individual tempi
    public boolean isShowIndividualTempi() {
        return mShowIndividualTempi;
    }
    public void setShowIndividualTempi(boolean showIndividualTempi) {
        mShowIndividualTempi = showIndividualTempi;
        save(SettingsAction.ShowIndividualTempiChanged, true);
    }

    // Show log
    public boolean isShowLog() {
        return mShowLog;
    }
    public void setShowLog(boolean showLog) {
        mShowLog = showLog;
        save(SettingsAction.ShowLogChanged, false);
    }

    // Show random durations
    public boolean isShowRandomDurations() {
        return mShowRandomDurations;
    }
    public void setShowRandomDurations(boolean showRandomDurations) {
        mShowRandomDurations = showRandomDurations;
        save(SettingsAction.ShowRandomDurationsChanged, true);
    }

    // Show sequence repetitions
    public boolean isShowSequenceRepetitions() {
        return mShowSequenceRepetitions;
    }
    public void setShowSequenceRepetitions(boolean showSequenceRepetitions) {
        mShowSequenceRepetitions = showSequenceRepetitions;
        save(SettingsAction.ShowSequenceRepetitionsChanged, false);
    }

    // Show templates
    public boolean isShowTemplates() {
        return mShowTemplates;
    }
    public void setShowTemplates(boolean showTemplates) {
        mShowTemplates = showTemplates;
        save(SettingsAction.ShowTemplatesChanged, false);
    }

    // Show tempo tolerances
    public boolean isShowTempoTolerances() {
        return mShowTempoTolerances;
    }
    public void setShowTempoTolerances(boolean showTempoTolerances) {
        mShowTempoTolerances = showTempoTolerances;
        // TempoHelper applies tolerances only while they are shown, so this changes which songs
        // fit.
        save(SettingsAction.ShowTempoTolerancesChanged, true);
    }

    // Show individual heats
    public boolean isShowIndividualHeats() {
        return mShowIndividualHeats;
    }
    public void setShowIndividualHeats(boolean showIndividualHeats) {
        mShowIndividualHeats = showIndividualHeats;
        save(SettingsAction.ShowIndividualHeatsChanged, false);
    }

    // Tempo measuring unit
    public TempoMeasuringUnit getTempoMeasuringUnit() {
        return TempoMeasuringUnit.fromInt(mTempoMeasuringUnit);
    }
    public void setTempoMeasuringUnit(TempoMeasuringUnit tempoMeasuringUnit) {
        mTempoMeasuringUnit = tempoMeasuringUnit.getInt();
        // Song tempo tags are read in this unit, so a change alters which songs fit.
        save(SettingsAction.TempoMeasuringUnitChanged, true);
    }

    // Colour mode
    public ColorMode getColorMode() {
        return ColorMode.fromInt(mColorMode);
    }
    public void setColorMode(ColorMode colorMode) {
        mColorMode = colorMode.getInt();
        save(SettingsAction.ColorModeChanged, false);
    }

    // Session sort order
    public SortOrder getSessionSortOrder() {
        return SortOrder.fromInt(mSessionSortOrder);
    }
    public void setSessionSortOrder(SortOrder sessionSortOrder) {
        mSessionSortOrder = sessionSortOrder.getInt();
        save(SettingsAction.SessionSortOrderChanged, false);
    }

    // Audio engine type
    public AudioEngineType getAudioEngineType() {
        return AudioEngineType.fromInt(mAudioEngineType);
    }
    public void setAudioEngineType(AudioEngineType audioEngineType) {
        mAudioEngineType = audioEngineType.getInt();
        save(SettingsAction.AudioEngineTypeChanged, false);
    }

    /* endregion */

    /* region Save */

    /**
     * The row is written before listeners are told, since some of them read it back from the
     * database. refreshValidSongs drops every cached valid-song list, for the settings that decide
     * which songs are valid; the lists are then worked out again when next asked for.
     */
    private void save(SettingsAction settingsAction, boolean refreshValidSongs) {
        SharedApplication.getDBHelper().updateSettings(this);

        // The lists are dropped before the post, so listeners reacting to the post do not read
        // stale ones.
        if (refreshValidSongs) MediaHelper.refreshAll();
        if (settingsAction != null) NotificationCenter.postSettingsChanged(settingsAction);
    }

    /* endregion */
}
