package dk.velvatec.bct.shared.helpers;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.model.Constants;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.Property;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Step;
import dk.velvatec.bct.shared.model.Template;
import dk.velvatec.bct.shared.views.PickerItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds tempo texts and picker items and computes adjusted and playback tempi. Tempi are in the
 * chosen TempoMeasuringUnit, which is also the unit of a song's tempo tag. A tempo adjustment is a
 * percentage added to the tempo: the element's applicable adjustment plus, for a step, its
 * session's.
 */
public class TempoHelper {

    public static boolean isIndividualTempiEnabled(Session session) {
        // Like individual durations: a null session counts as disabled, and both the global
        // setting and the session flag must be on.
        return session != null && Settings.getInstance().isShowIndividualTempi() && session.isIndividualTempi();
    }

    /**
     * For a template only the global setting counts. An element that is neither a template nor a
     * step counts as disabled.
     */
    private static boolean isIndividualTempiEnabled(Element element) {
        if (element instanceof Template) {
            return Settings.getInstance().isShowIndividualTempi();
        } else if (element instanceof Step) {
            return isIndividualTempiEnabled(element.getSession());
        }
        return false;
    }

    /**
     * The tempo adjustment in percent that applies to an element, e.g. 10 for a template or step
     * adjustment of 5 in a session with an adjustment of 5.
     */
    private static int getTempoAdjustment(Element element) {
        Session session = element.getSession();
        // A null session adds nothing, so such an element is adjusted by its own value alone.
        return element.getApplicableTempoAdjustment() + (session != null ? session.getTempoAdjustment() : 0);
    }

    /**
     * Example: 30 with an adjustment of 10 % gives 33.
     */
    public static double getAdjustedTempo(Element element, int tempo) {
        // Dividing by 100.0 keeps the fraction, so 31 at 10 % gives 34.1, not 34.
        return tempo * (100 + getTempoAdjustment(element)) / 100.0;
    }

    /**
     * Returns the tempo a song is played at, or -1 when the song does not fit the element. The
     * limits are the effective (adjusted) ones, and the tolerance is adjusted the same way, so a
     * song fits exactly when its own tempo lies within min - tolerance to max + tolerance of the
     * applicable range. A fitting song outside the range is played at the nearest limit. Limits
     * of 0 and 0 mean no tempo check, so the song is played at its adjusted tempo.
     */
    static double getPlaybackTempo(Element element, double adjustedTempo, double minimumTempo, double maximumTempo) {
        if (minimumTempo == 0 && maximumTempo == 0) {
            return adjustedTempo;
        }
        // The tolerance is scaled like the tempi, so 2 at 10 % becomes 2.2.
        double tolerance = getAdjustedTempo(element, getApplicableTempoTolerance(element));
        if (adjustedTempo < minimumTempo - tolerance || adjustedTempo > maximumTempo + tolerance) {
            return -1;
        }
        // Example: with limits 30.8 - 33 and a tolerance of 2.2, a song adjusted to 29.7 fits and
        // is played at 30.8. A song at 35.5 is rejected.
        return Math.min(Math.max(adjustedTempo, minimumTempo), maximumTempo);
    }

    /**
     * The playback speed, 1 being the original speed. A song without a tempo tag is still played
     * at the element's tempo adjustment.
     */
    static double getSpeedForTempo(Element element, int originalTempo, double playbackTempo) {
        // A tempo of 0 or less means the song has no tag, which also avoids dividing by zero.
        // Example: 30 played at 33 gives 1.1, and a song with no tag at 10 % also gives 1.1.
        return originalTempo > 0 ? playbackTempo / originalTempo : (100 + getTempoAdjustment(element)) / 100.0;
    }

    /**
     * Tolerances only count while they are shown.
     */
    private static int getApplicableTempoTolerance(Element element) {
        // With tolerances hidden, a song must lie within the range itself.
        return Settings.getInstance().isShowTempoTolerances() ? element.getApplicableTempoTolerance() : 0;
    }

    public static String getApplicableTempoToleranceText(Element element) {
        // This shows the stored tolerance even while tolerances are hidden and not applied.
        return "\u00B1 " + element.getApplicableTempoTolerance() + " " + getUnitText();
    }

    public static String getApplicableTempoAdjustmentText(Element element) {
        return getTempoAdjustmentText("", element.getApplicableTempoAdjustment());
    }

    public static String getTempoAdjustmentText(Session session) {
        return getTempoAdjustmentText("", session.getTempoAdjustment());
    }

    /**
     * An empty prefix gives just the adjustment, for example "+ 10 %".
     */
    public static String getTempoAdjustmentText(String sPrefix, int tempoAdjustment) {
        // A negative adjustment gets its minus sign from the number itself, and 0 gives "0 %" with
        // no sign.
        String sText = (tempoAdjustment > 0 ? "+ " : "") + tempoAdjustment + " %";
        // sPrefix must not be null.
        return sPrefix.equals("") ? sText : sPrefix + ": " + sText;
    }

    /**
     * The applicable tempo range before adjustment, for example "28 - 30 MPM".
     */
    public static String getTempoText(Element element, boolean withUnit) {
        return getTempoRangeText(element.getApplicableMinTempo(), element.getApplicableMaxTempo(), withUnit);
    }

    /**
     * The effective tempo range, or, when individual tempi do not apply, the total tempo
     * adjustment that songs are played at.
     */
    public static String getTempoAdjustedText(Element element, boolean withUnit) {
        if (!isIndividualTempiEnabled(element)) {
            return getTempoAdjustmentText("", getTempoAdjustment(element));
        }
        return getTempoRangeText(element.getEffectiveMinTempo(), element.getEffectiveMaxTempo(), withUnit);
    }

    public static String getEffectiveTempoText(Element element) {
        return getTempoAdjustedText(element, true);
    }

    public static String getTempoInformationText(String sPrefix, Element element) {
        return sPrefix + ": " + getTempoAdjustedText(element, true);
    }

    /**
     * Original tempo, followed by the playback tempo when that differs, e.g. "30 → 33 MPM". A
     * song without a tempo gives an empty text.
     */
    public static String getTempoInformationText(double originalTempo, double playbackTempo) {
        if (originalTempo <= 0) {
            return "";
        }
        String sText = getTempoString(originalTempo);
        // The tempi are compared as formatted text, so tempi that round to the same value show
        // once. A playback tempo of -1, for a song that does not fit, shows the original alone.
        if (playbackTempo > 0 && !getTempoString(playbackTempo).equals(sText)) {
            sText += " \u2192 " + getTempoString(playbackTempo);
        }
        return sText + " " + getUnitText();
    }

    /**
     * The song tempi that fit the element, for example "26 - 32 MPM" for 28 - 30 with a tolerance
     * of 2. The tempo adjustment does not change which songs fit (see getPlaybackTempo).
     */
    static String getTempoRangeIncludingTolerance(Element element) {
        int tolerance = getApplicableTempoTolerance(element);
        // The minimum is kept at 0, so 1 - 2 with a tolerance of 3 shows 0 - 5 rather than -2 - 5.
        return getTempoRangeText(Math.max(0, element.getApplicableMinTempo() - tolerance), element.getApplicableMaxTempo() + tolerance, true);
    }

    public static String getTempoCalculationString(Element element) {
        String s = "";
        if (isIndividualTempiEnabled(element)) {
            s += SharedApplication.getContext().getString(R.string.tempo_range) + ": " + getTempoText(element, true) + "\n";
        }
        s += SharedApplication.getContext().getString(R.string.tempo_adjustment) + ": " + getApplicableTempoAdjustmentText(element);
        Session session = element.getSession();
        if (session != null) {
            s += "\n" + SharedApplication.getContext().getString(R.string.tempo_adjustment) + " (" + SharedApplication.getContext().getString(R.string.session) + "): " + getTempoAdjustmentText(session);
        }
        return s + "\n\n" + SharedApplication.getContext().getString(R.string.result) + ": " + getEffectiveTempoText(element);
    }

    /**
     * Session and element adjustments share the range 0 to TempoAdjustmentMax; -1 is the default
     * entry.
     */
    static ArrayList<PickerItem> getTempoAdjustmentPickerItems(Property property, boolean withDefaultValue) {
        ArrayList<PickerItem> pickerItems = new ArrayList<>();
        if (withDefaultValue) {
            pickerItems.add(new PickerItem(-1, SharedApplication.getContext().getString(R.string.default_value)));
        }
        // The maximum is listed only when it is a multiple of the step, and the step must be
        // positive for the loop to end.
        for (int i = 0; i <= Constants.TempoAdjustmentMax; i += Constants.TempoAdjustmentMultiplier) {
            pickerItems.add(new PickerItem(i, getTempoAdjustmentText("", i)));
        }
        return pickerItems;
    }

    private static String getTempoRangeText(double minTempo, double maxTempo, boolean withUnit) {
        String sText = getTempoString(minTempo);
        // Limits that are equal after formatting give a single value, e.g. "30 MPM".
        if (!getTempoString(maxTempo).equals(sText)) {
            sText += " - " + getTempoString(maxTempo);
        }
        return withUnit ? sText + " " + getUnitText() : sText;
    }

    /**
     * At most one decimal, and none for whole numbers, e.g. "30" and "30.8".
     */
    private static String getTempoString(double tempo) {
        // The tempo is rounded before the whole-number check, so 29.96 prints as "30", not "30.0".
        // The default locale decides the decimal separator.
        double rounded = Math.round(tempo * 10) / 10.0;
        return String.format(Locale.getDefault(), rounded % 1 == 0 ? "%.0f" : "%.1f", rounded);
    }

    private static String getUnitText() {
        return Settings.getInstance().getTempoMeasuringUnit().getText();
    }
}
