/*
 * Models a template whose values steps inherit. Its getApplicable methods return its own fields
 * directly, with no further fallback, so callers can treat templates and steps the same way. A
 * template has no duration range, reports its own id as its template id and belongs to no session.
 * List rows show the template name, with duration and tempo lines depending on settings. Saving
 * and deleting go through the database helper.
 */
package dk.velvatec.bct.shared.model;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.enums.TemplateType;
import dk.velvatec.bct.shared.fragments.ListFragment;
import dk.velvatec.bct.shared.helpers.DurationHelper;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.helpers.TempoHelper;

import java.util.ArrayList;

public class Template extends Element {

    /* region Constructors */

    public Template() {
    }

    // Model object constructor
    public Template(long id, String abbreviation, int duration, int fadeDuration, int maxBPM, int maxMPM, String media, int mediaType, int minBPM, int minMPM, String name, String templateName, int templateType, int tempoTolerance, int tempoAdjustment, int heats) {
        // Values are stored as given; a template is the end of the inheritance chain, so no marker
        // values are expected here.
        mId = id;
        mAbbreviation = abbreviation;
        mDuration = duration;
        mFadeDuration = fadeDuration;
        mMaxBPM = maxBPM;
        mMaxMPM = maxMPM;
        mMedia = media;
        mMediaType = mediaType;
        mMinBPM = minBPM;
        mMinMPM = minMPM;
        mName = name;
        mTemplateName = templateName;
        mTemplateType = templateType;
        mTempoTolerance = tempoTolerance;
        mTempoAdjustment = tempoAdjustment;
        mHeats = heats;
    }

    /* endregion */

    /* region Effective fields */

    // Abbreviation
    @Override public String getApplicableAbbreviation() {
        // A template's own values are final, so this method and the ones after it return the
        // stored field unchanged.
        return getAbbreviation();
    }

    // Duration
    @Override public int getApplicableDuration() {
        return getDuration();
    }

    // Fade duration
    @Override public int getApplicableFadeDuration() {
        return getFadeDuration();
    }

    // Maximum tempo
    @Override public int getApplicableMaxTempo() {
        return getMaxTempo();
    }

    // Minimum tempo
    @Override public int getApplicableMinTempo() {
        return getMinTempo();
    }

    // Media type - lets callers treat steps and templates alike
    @Override public MediaType getApplicableMediaType() {
        return getMediaType();
    }

    // Media - lets callers treat steps and templates alike
    @Override public String getApplicableMedia() {
        return getMedia();
    }

    // Name
    @Override public String getApplicableName() {
        return getName();
    }

    // Tempo tolerance
    @Override public int getApplicableTempoTolerance() {
        return getTempoTolerance();
    }

    // Tempo adjustment
    @Override public int getApplicableTempoAdjustment() {
        return getTempoAdjustment();
    }

    // Heats
    @Override public int getApplicableHeats() {
        return getHeats();
    }

    // Effective maximum tempo
    @Override public double getEffectiveMaxTempo() {
        // The raw maximum tempo is adjusted here, which equals the applicable value for a
        // template.
        return TempoHelper.getAdjustedTempo(this, getMaxTempo());
    }

    // Effective minimum tempo
    @Override public double getEffectiveMinTempo() {
        return TempoHelper.getAdjustedTempo(this, getMinTempo());
    }

    // Effective maximum duration
    @Override public int getEffectiveMaxDuration() {
        // The maximum and minimum both return the single stored duration, so a duration of 180
        // gives a range of 180 to 180.
        return getDuration();
    }

    // Effective minimum duration
    @Override public int getEffectiveMinDuration() {
        return getDuration();
    }

    @Override
    public long getTemplateId() {
        // A template counts as its own template, so getTemplateId gives the same kind of id for
        // steps and templates.
        return mId;
    }

    /* endregion */

    /* region ListableObject implementation methods */

    @Override
    public long getListItemId() {
        return mId;
    }

    @Override
    public int getListItemLayout() {
        return R.layout.listitem_subline;
    }

    @Override
    public String getHeadlineLeft() {
        return mTemplateName;
    }

    @Override
    public String getSublinesLeft() {
        // The media line is always present. The duration and tempo lines are added on new lines
        // only when their settings are on, so with both settings off the result is a single line.
        String sublinesString = MediaHelper.getApplicableMediaInformationText(this);

        if (Settings.getInstance().isShowIndividualDurations())
            sublinesString += "\n" + DurationHelper.getDurationInformationText(SharedApplication.getContext().getString(R.string.duration), this);

        if (Settings.getInstance().isShowIndividualTempi())
           sublinesString += "\n" + TempoHelper.getTempoInformationText(SharedApplication.getContext().getString(R.string.tempo), this);

        return sublinesString;
    }

    @Override
    public String getHelpTitle(ListFragment listFragment) {
        return getTemplateName();
    }

    @Override
    public CharSequence getHelpMessage(ListFragment listFragment) {
        return HelpHelper.getHelpMessageForTemplateActions(this);
    }

    /* endregion */

    /* region Static access methods */

    // Get all by type
    public static ArrayList<Template> getAllByType(TemplateType templateType) {
        // Each call queries the database for all templates of the given type.
        return SharedApplication.getDBHelper().getTemplatesByTemplateType(templateType);
    }

    // Get by ID
    public static Template getById(long id) {
        return SharedApplication.getDBHelper().getTemplateById(id);
    }

    /* endregion */

    /* region Save and delete */

    // Save object
    @Override
    public void save(ElementAction elementAction, boolean refreshValidSongs) {
        // The row is always updated. A notification is posted only for a non-null action, and
        // valid songs are refreshed only on request.
        SharedApplication.getDBHelper().updateTemplate(this);

        if (elementAction != null) NotificationCenter.postElementChanged(elementAction, this);
        if (refreshValidSongs) MediaHelper.refreshValidSongs(this);
    }

    // Delete object
    public void delete() {
        // Only the database row is removed; no change notification is posted.
        SharedApplication.getDBHelper().deleteTemplate(this);
    }

    /* endregion */

    @Override
    public Session getSession() {
        // Templates belong to no session, so callers of getSession on an Element must handle null.
        return null;
    }
}
