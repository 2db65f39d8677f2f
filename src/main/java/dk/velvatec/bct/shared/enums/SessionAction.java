/*
 * Names twenty-two session events: adding, copying, deleting, renaming, restoring, saving and
 * playing a session, plus changes to its durations, heats, tempi, sequence and steps.
 */
package dk.velvatec.bct.shared.enums;

/**
 * Enumeration class for session actions
 */
public enum SessionAction {
    Added,
    Copied,
    DanceDurationChanged,
    Deleted,
    FadeDurationChanged,
    HeatPauseChanged,
    HeatsChanged,
    IndividualDurationsChanged,
    IndividualHeatsChanged,
    IndividualTempiChanged,
    IntervalDurationChanged,
    PauseDurationChanged,
    Played,
    RandomDurationsChanged,
    Renamed,
    Restored,
    Saved,
    SequenceChanged,
    SequenceRepetitionsChanged,
    ShuffleSequenceChanged,
    StepToggled,
    TempoAdjustmentChanged
}
