/*
 * Holds shared numeric settings and key strings: minimum, maximum, default and multiplier values
 * for sequence repetitions, heats, durations, tempo, tempo tolerance and tempo adjustment, then
 * Google Drive custom property names and argument key names. All are compile-time constants, so
 * classes that read them have the values inlined when compiled and must be recompiled after a
 * change.
 */
package dk.velvatec.bct.shared.model;

public class Constants {
    public static final int SequenceRepetitionsMin = 1;
    public static final int SequenceRepetitionsMax = 10;
    public static final int SequenceRepetitionsMultiplier = 1;

    public static final int HeatsMin = 1;
    public static final int HeatsMax = 10;
    public static final int HeatsMultiplier = 1;

    /**
     * Element.setMediaType stores TemplateDefaultString as the media when the type becomes
     * MediaType.Default.
     */
    public static final int TemplateDefaultNumber = -1;
    public static final String TemplateDefaultString = "<TEMPLATE>";

    /**
     * Each default lies within its maximum and is a whole multiple of its multiplier, for example
     * 300 = 10 × 30 and 100 = 20 × 5.
     */
    public static final int DefaultIntervalDuration = 300;
    public static final int DefaultDanceDuration = 100;
    public static final int DefaultPauseDuration = 20;
    public static final int DefaultFadeDuration = 10;

    public static final int IntervalDurationMax = 3600;
    public static final int DanceDurationMax = 300;
    public static final int PauseDurationMax = 120;
    public static final int FadeDurationMax = 20;

    public static final int IntervalDurationMultiplier = 30;
    public static final int DanceDurationMultiplier = 5;
    public static final int PauseDurationMultiplier = 1;
    public static final int FadeDurationMultiplier = 1;

    public static final int DurationFullSong = 999;

    public static final int TempoMin = 0;
    public static final int TempoMax = 250;
    public static final int TempoMultiplier = 1;

    public static final int TempoToleranceMin = 0;
    public static final int TempoToleranceMax = 30;
    public static final int TempoToleranceMultiplier = 1;

    public static final int TempoAdjustmentMax = 25;
    public static final int TempoAdjustmentMultiplier = 5;

    /**
     * Changing one of these strings means properties already written under the old string are no
     * longer found by that key.
     */
    public static final String GoogleDriveAppVersionCustomProperty = "BallroomCompetitionTrainerAppVersion";
    public static final String GoogleDriveDBVersionCustomProperty = "BallroomCompetitionTrainerDBVersion";
    public static final String GoogleDriveDeviceNameCustomProperty = "BallroomCompetitionTrainerDeviceName";
    public static final String GoogleDriveTimestampCustomProperty = "BallroomCompetitionTrainerTimestamp";
    public static final String GoogleDriveSessionCountCustomProperty = "BallroomCompetitionTrainerSessionCount";
    public static final String GoogleDriveTemplateCountCustomProperty = "BallroomCompetitionTrainerTemplateCount";

    /**
     * Key names for arguments; all ten values differ from each other.
     */
    public static final String ArgStepId = "StepId";
    public static final String ArgLogStepId = "LogStepId";
    public static final String ArgLogId = "LogId";
    public static final String ArgLogNote = "LogNote";
    public static final String ArgSessionId = "SessionId";
    public static final String ArgTemplateId = "TemplateId";
    public static final String ArgObjectType = "ObjectType";
    public static final String ArgMediaFolder = "MediaFolder";
    public static final String ArgMediaType = "MediaType";
    public static final String ArgBottomNavigationItem = "BottomNavigationItem";
}
