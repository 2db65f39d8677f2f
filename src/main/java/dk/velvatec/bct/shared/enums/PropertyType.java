/*
 * Identifies each property row with a unique integer code from 0 to 46. Separate switches derive
 * three things for the UI: the localized label, the row layout, and whether the row can be edited
 * or clicked. The Element and Session variants of the same property share one label. Labels and
 * the full-version checks go through SharedApplication, so they only work once the application has
 * been created; unlike the other coded enums here, this one has no fromInt.
 */
package dk.velvatec.bct.shared.enums;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;

/**
 * Enumeration class for property types
 */
public enum PropertyType {
    /**
     * Codes run from 0 to 46 in declaration order with no gaps, so a new constant takes the next
     * code, 47.
     */
    Abbreviation(0),
    EffectiveDuration(1),
    EffectiveTempo(2),
    ElementDance(3),
    ElementFade(4),
    ElementHeats(5),
    ElementInterval(6),
    ElementPause(7),
    ElementTempoAdjustment(8),
    HeatPause(9),
    /**
     * The constants HeatType, MediaType, ColorMode and AudioEngineType share names with enums in
     * this package; inside this file, the bare names refer to the constants.
     */
    HeatType(10),
    IndividualDurations(11),
    IndividualHeats(12),
    IndividualTempi(13),
    Media(14),
    MediaFolder(15),
    MediaType(16),
    Name(17),
    RandomDurations(18),
    Sequence(19),
    SequenceRepetitions(20),
    SessionDance(21),
    SessionFade(22),
    SessionHeats(23),
    SessionInterval(24),
    SessionPause(25),
    SessionTempoAdjustment(26),
    ShowHeats(27),
    ShowHelp(28),
    ShowIndividualDurations(29),
    ShowIndividualHeats(30),
    ShowIndividualTempi(31),
    ShowLog(32),
    ShowRandomDurations(33),
    ShowSequenceRepetitions(34),
    ShowTempoTolerances(35),
    ShowTemplates(36),
    StepType(37),
    TemplateType(38),
    Tempo(39),
    TempoMeasuringUnit(40),
    TempoTolerance(41),
    ValidSongs(42),
    ColorMode(43),
    SortOrder(44),
    ShuffleSequence(45),
    AudioEngineType(46);

    private int mPropertyType;

    private PropertyType(int propertyType) {
        mPropertyType = propertyType;
    }

    /**
     * Returns the code given at declaration; for example, MediaType gives 16.
     */
    public int getInt() {
        return mPropertyType;
    }

    /**
     * Every constant has a case, so the null default is reached only by a constant added without
     * one. The Dance, Fade, Heats, Interval, Pause and TempoAdjustment pairs share a string, so
     * ElementFade and SessionFade both give the fade label.
     */
    public String getText() {
        switch (this) {
            case Abbreviation:
                return SharedApplication.getContext().getString(R.string.abbreviation);
            case ColorMode:
                return SharedApplication.getContext().getString(R.string.color_mode);
            case AudioEngineType:
                return SharedApplication.getContext().getString(R.string.audio_engine_type);
            case Media:
                return SharedApplication.getContext().getString(R.string.media);
            case MediaFolder:
                return SharedApplication.getContext().getString(R.string.media_folder);
            case MediaType:
                return SharedApplication.getContext().getString(R.string.media_type);
            case Name:
                return SharedApplication.getContext().getString(R.string.name);
            case Sequence:
                return SharedApplication.getContext().getString(R.string.sequence);
            case SequenceRepetitions:
                return SharedApplication.getContext().getString(R.string.sequence_repetitions);
            case ShowSequenceRepetitions:
                return SharedApplication.getContext().getString(R.string.show_sequence_repetitions);
            case ShowHeats:
                return SharedApplication.getContext().getString(R.string.show_heats);
            case ShowHelp:
                return SharedApplication.getContext().getString(R.string.show_help);
            case HeatPause:
                return SharedApplication.getContext().getString(R.string.heat_pause);
            case HeatType:
                return SharedApplication.getContext().getString(R.string.heat_type);
            case ElementHeats:
            case SessionHeats:
                return SharedApplication.getContext().getString(R.string.heats);
            case ValidSongs:
                return SharedApplication.getContext().getString(R.string.valid_songs);
            case ElementDance:
            case SessionDance:
                return SharedApplication.getContext().getString(R.string.dance);
            case Tempo:
                return SharedApplication.getContext().getString(R.string.tempo);
            case TemplateType:
                return SharedApplication.getContext().getString(R.string.template_type);
            case ElementFade:
            case SessionFade:
                return SharedApplication.getContext().getString(R.string.fade);
            case ShowTempoTolerances:
                return SharedApplication.getContext().getString(R.string.show_tempo_tolerances);
            case TempoTolerance:
                return SharedApplication.getContext().getString(R.string.tempo_tolerance);
            case RandomDurations:
                return SharedApplication.getContext().getString(R.string.random_durations);
            case ShowRandomDurations:
                return SharedApplication.getContext().getString(R.string.show_random_durations);
            case IndividualTempi:
                return SharedApplication.getContext().getString(R.string.individual_tempi);
            case ShowIndividualTempi:
                return SharedApplication.getContext().getString(R.string.show_individual_tempi);
            case IndividualDurations:
                return SharedApplication.getContext().getString(R.string.individual_durations);
            case ShowIndividualDurations:
                return SharedApplication.getContext().getString(R.string.show_individual_durations);
            case IndividualHeats:
                return SharedApplication.getContext().getString(R.string.individual_heats);
            case ShowIndividualHeats:
                return SharedApplication.getContext().getString(R.string.show_individual_heats);
            case EffectiveDuration:
                return SharedApplication.getContext().getString(R.string.effective_duration);
            case EffectiveTempo:
                return SharedApplication.getContext().getString(R.string.effective_tempo);
            case TempoMeasuringUnit:
                return SharedApplication.getContext().getString(R.string.tempo_measuring_unit);
            case ElementInterval:
            case SessionInterval:
                return SharedApplication.getContext().getString(R.string.interval);
            case ShowLog:
                return SharedApplication.getContext().getString(R.string.show_log);
            case ElementPause:
            case SessionPause:
                return SharedApplication.getContext().getString(R.string.pause);
            case StepType:
                return SharedApplication.getContext().getString(R.string.step_type);
            case ElementTempoAdjustment:
            case SessionTempoAdjustment:
                return SharedApplication.getContext().getString(R.string.tempo_adjustment);
            case ShowTemplates:
                return SharedApplication.getContext().getString(R.string.show_templates);
            case SortOrder:
                return SharedApplication.getContext().getString(R.string.sort_order);
            case ShuffleSequence:
                return SharedApplication.getContext().getString(R.string.shuffle_sequence);
            default:
                return null;
        }
    }

    /**
     * Thirty-two properties use the detail row layout and the other fifteen use the switch row
     * layout. Each constant is listed, so -1 is returned only for a constant added to neither
     * group.
     */
    public int getListItemLayout() {
        switch (this) {
            case Abbreviation:
            case ColorMode:
            case AudioEngineType:
            case SortOrder:
            case Media:
            case MediaFolder:
            case MediaType:
            case Name:
            case Sequence:
            case SequenceRepetitions:
            case HeatPause:
            case HeatType:
            case ElementHeats:
            case SessionHeats:
            case ValidSongs:
            case StepType:
            case ElementDance:
            case SessionDance:
            case Tempo:
            case TemplateType:
            case ElementFade:
            case SessionFade:
            case TempoTolerance:
            case EffectiveDuration:
            case EffectiveTempo:
            case TempoMeasuringUnit:
            case ElementInterval:
            case SessionInterval:
            case ElementPause:
            case SessionPause:
            case ElementTempoAdjustment:
            case SessionTempoAdjustment:
                return R.layout.listitem_detail;
            // The switch rows are all ten Show* flags plus IndividualHeats, IndividualDurations,
            // IndividualTempi, RandomDurations and ShuffleSequence.
            case ShowLog:
            case IndividualHeats:
            case ShowIndividualHeats:
            case ShowHeats:
            case ShowHelp:
            case IndividualDurations:
            case ShowIndividualDurations:
            case ShowRandomDurations:
            case IndividualTempi:
            case ShowIndividualTempi:
            case RandomDurations:
            case ShowTempoTolerances:
            case ShowTemplates:
            case ShuffleSequence:
            case ShowSequenceRepetitions:
                return R.layout.listitem_switch;
            default:
                return -1;
        }
    }

    /**
     * Name, Abbreviation and MediaType are editable only in the full version. StepType,
     * TemplateType, ValidSongs and the two Effective values never are, and every other property
     * always is.
     */
    public boolean isEditable() {
        switch (this) {
            case Name:
            case Abbreviation:
            case MediaType:
                return SharedApplication.isFullVersion();
            case StepType:
            case TemplateType:
            case ValidSongs:
            case EffectiveDuration:
            case EffectiveTempo:
                return false;
            default:
                return true;
        }
    }

    /**
     * Adds clicks for the read-only EffectiveDuration, EffectiveTempo and ValidSongs, and
     * otherwise defers to isEditable. So StepType and TemplateType accept neither, and Name is
     * clickable only in the full version.
     */
    public boolean isClickable() {
        switch (this) {
            case EffectiveDuration:
            case EffectiveTempo:
            case ValidSongs:
                return true;
            default:
                return isEditable();
        }
    }
}
