/*
 * Edits a session's ordered steps through the database helper and builds the flat list of player
 * items used for playback. Adding or copying a step updates the sequence numbers of later steps by
 * +1 before creating the new one. Deleting removes the step and then updates the numbers by -1.
 * Each of these posts an element-change notification. getPlayerItemSequence expands each enabled
 * or shuffled step of the current session into heats separated by heat pauses, repeats that for
 * the sequence repetitions, and then numbers the items. Whether the session-wide or the per-step
 * heat count applies depends on the heat settings.
 */
package dk.velvatec.bct.shared.helpers;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.HeatType;
import dk.velvatec.bct.shared.enums.TemplateType;
import dk.velvatec.bct.shared.model.Constants;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.PlayerItem;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Step;
import dk.velvatec.bct.shared.model.Template;
import dk.velvatec.bct.shared.views.PickerItem;

import java.util.ArrayList;

public class SequenceHelper {

    /**
     * Only the full version may add steps.
     */
    public static boolean canAddStep() {
        return SharedApplication.isFullVersion();
    }

    public static void addStep(Template template) {
        // Inserts at the number the database helper reports as next.
        addStep(template, SharedApplication.getDBHelper().getNextSequenceNo());
    }

    /**
     * Sequence numbers from newSequenceNo on are updated by +1 before the step is created at that
     * number. Without a current session nothing happens.
     */
    public static void addStep(Template template, int newSequenceNo) {
        Session lSession = SharedApplication.getCurrentSession();
        if (lSession != null) {
            SharedApplication.getDBHelper().updateSequenceNoForSteps(lSession.getId(), newSequenceNo, 1);
            Step lStep = SharedApplication.getDBHelper().createStep(newSequenceNo, lSession.getId(), template.getId());
            NotificationCenter.postElementChanged(ElementAction.Added, lStep);
        }
    }

    public static boolean canCopyStep() {
        return SharedApplication.isFullVersion();
    }

    public static void copyStep(Step step) {
        // The copy goes directly after the original: a step at 3 is copied to 4, and the steps
        // from 4 on are updated by +1 first.
        int newSequenceNo = step.getSequenceNo() + 1;
        SharedApplication.getDBHelper().updateSequenceNoForSteps(step.getSessionId(), newSequenceNo, 1);
        Step newStep = SharedApplication.getDBHelper().copyStep(step, newSequenceNo);
        NotificationCenter.postElementChanged(ElementAction.Added, newStep);
    }

    public static boolean canDeleteStep(Step step) {
        // A null step or one at sequence number 0 cannot be deleted.
        return step != null && SharedApplication.isFullVersion() && step.getSequenceNo() > 0;
    }

    public static void deleteStep(Step step) {
        int oldSequenceNo = step.getSequenceNo();
        SharedApplication.getDBHelper().deleteStep(step);
        // Runs after the delete, updating the numbers from the freed position by -1.
        SharedApplication.getDBHelper().updateSequenceNoForSteps(step.getSessionId(), oldSequenceNo, -1);
        NotificationCenter.postElementChanged(ElementAction.Deleted, step);
    }

    /**
     * True when the step plays more than one heat and is not a pause. The heat count comes from
     * the step when individual heats are enabled, and from the session otherwise.
     */
    private static boolean addHeatNumber(Step step) {
        if (isIndividualHeatsEnabled(step.getSession())) {
            return step.getApplicableHeats() > 1 && step.getTemplateType() != TemplateType.Pause;
        } else {
            return step.getSession().getHeats() > 1 && step.getTemplateType() != TemplateType.Pause;
        }
    }

    private static ArrayList<PlayerItem> getPlayerItemSequencePartForStep(Step step) {
        ArrayList<PlayerItem> playerItemsSequence = new ArrayList<>();
        Settings settings = Settings.getInstance();
        // The first heat carries heat number 1 only when heats are numbered, and 0 otherwise.
        playerItemsSequence.add(new PlayerItem(step, addHeatNumber(step) ? 1 : 0, false));
        // Extra heats are added only when heats are shown and the step is not a pause.
        if (settings.isShowHeats() && step.getTemplateType() != TemplateType.Pause) {
            // The two branches exclude each other. For example, with 3 session heats the result is
            // step(1), pause, step(2), pause, step(3): five items. The flag on heats 2 and later
            // is true only for the SameSongs heat type.
            if (!isIndividualHeatsEnabled(step.getSession()) && step.getSession().getHeats() > 1) {
                for (int heat = 2; heat <= step.getSession().getHeats(); heat++) {
                    playerItemsSequence.add(new PlayerItem(step.getSession().getHeatPause(), 0, false));
                    playerItemsSequence.add(new PlayerItem(step, heat, settings.getHeatType() == HeatType.SameSongs));
                }
            }
            if (isIndividualHeatsEnabled(step.getSession()) && step.getApplicableHeats() > 1) {
                for (int heat = 2; heat <= step.getApplicableHeats(); heat++) {
                    playerItemsSequence.add(new PlayerItem(step.getSession().getHeatPause(), 0, false));
                    playerItemsSequence.add(new PlayerItem(step, heat, settings.getHeatType() == HeatType.SameSongs));
                }
            }
        }
        return playerItemsSequence;
    }

    private static ArrayList<PlayerItem> getPlayerItemSequenceForRepetition() {
        ArrayList<PlayerItem> playerItemsSequence = new ArrayList<>();
        Session session = SharedApplication.getCurrentSession();
        if (session != null) {
            // Shuffled sessions use getShuffledSteps; other sessions use only the enabled steps.
            if (session.isShuffleSequence()) {
                for (Step step : session.getShuffledSteps()) {
                    playerItemsSequence.addAll(getPlayerItemSequencePartForStep(step));
                }
            } else {
                for (Step step : session.getEnabledSteps()) {
                    playerItemsSequence.addAll(getPlayerItemSequencePartForStep(step));
                }
            }
        }
        return playerItemsSequence;
    }

    public static ArrayList<PlayerItem> getPlayerItemSequence() {
        ArrayList<PlayerItem> playerItemsSequence = getPlayerItemSequenceForRepetition();
        Session session = SharedApplication.getCurrentSession();
        // playerItemsSequence for first repetition is already included, so only add for remaining
        // but make sure not to do that if showSequenceRepetitions is off
        if (session != null && Settings.getInstance().isShowSequenceRepetitions()) {
            if (session.getSequenceRepetitions() > 1) {
                // Repetitions of 3 add two more passes to the first one; each pass is built again
                // by a new call.
                for (int i = 1; i < session.getSequenceRepetitions(); i++) {
                    playerItemsSequence.addAll(getPlayerItemSequenceForRepetition());
                }
            }
        }
        // item ID (normally the database ID)
        for (int i = 0; i < playerItemsSequence.size(); i++) {
            // Positions 0 to n-1 are used as ids, so a step that appears several times still gets
            // a distinct id for each item.
            playerItemsSequence.get(i).setListItemId(i);
        }
        return playerItemsSequence;
    }

    /**
     * Dance and Interval steps add their abbreviation, Pause steps add "-", and other types add
     * nothing. For example, dance W, pause, dance T gives "W-T". When nothing is added, the
     * no_sequence string is returned.
     */
    public static String getSequenceText(Session session) {
        StringBuilder sequenceText = new StringBuilder();
        for (Step step : session.getEnabledSteps()) {
            TemplateType templateType = step.getTemplateType();
            switch (templateType) {
                case Dance:
                case Interval:
                    sequenceText.append(step.getApplicableAbbreviation());
                    break;
                case Pause:
                    sequenceText.append("-");
                    break;
            }
        }
        if (sequenceText.length() > 0) {
            return sequenceText.toString();
        } else {
            return SharedApplication.getContext().getString(R.string.no_sequence);
        }
    }

    /**
     * Both heat settings must be on; a null session then counts as individual.
     */
    public static boolean isIndividualHeatsEnabled(Session session) {
        return Settings.getInstance().isShowHeats() && Settings.getInstance().isShowIndividualHeats() &&
                (session == null || session.isIndividualHeats());
    }

    public static String getHeatsText(Session session) {
        if (!isIndividualHeatsEnabled(session)) {
            return String.valueOf(session.getHeats());
        } else {
            return SharedApplication.getContext().getString(R.string.individual);
        }
    }

    /**
     * The default entry with key -1 comes first, followed by the inclusive range from HeatsMin to
     * HeatsMax.
     */
    static ArrayList<PickerItem> getHeatPickerItems(boolean allowDefaultValue) {
        ArrayList<PickerItem> pickerItems = new ArrayList<>();
        if (allowDefaultValue)
            pickerItems.add(new PickerItem(-1, SharedApplication.getContext().getString(R.string.default_value)));
        for (int i = Constants.HeatsMin; i <= Constants.HeatsMax; i++)
            pickerItems.add(new PickerItem(i, String.valueOf(i)));
        return pickerItems;
    }

    /**
     * Renumbers the steps from 1 in list order, in memory only. Every item must be a Step, or the
     * cast throws ClassCastException.
     */
    public static void refreshSequenceNo(ArrayList<ListItem> listItems) {
        for (int i = 0; i < listItems.size(); i++) {
            Step step = (Step) listItems.get(i);
            step.setSequenceNo(i + 1);
        }
    }
}
