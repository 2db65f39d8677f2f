/*
 * Names the fourteen element actions: ten property-change events, ValidSongsCalculated, and Added,
 * Deleted and Renamed.
 */
package dk.velvatec.bct.shared.enums;

/**
 * Enumeration class for element actions
 */
public enum ElementAction {
    AbbreviationChanged,
    DurationChanged,
    FadeDurationChanged,
    HeatsChanged,
    MediaChanged,
    MediaTypeChanged,
    NameChanged,
    TempoAdjustmentChanged,
    TempoChanged,
    TempoToleranceChanged,
    ValidSongsCalculated,
    Added,
    Deleted,
    Renamed
}
