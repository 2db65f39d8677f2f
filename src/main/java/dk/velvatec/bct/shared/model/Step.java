/*
 * Models one step of a session, built on a template. A stored string of "<TEMPLATE>" or a number
 * of -1 means the step inherits that value from its template. The getApplicable methods resolve
 * each value, and the effective tempo and duration methods pass the step to TempoHelper or
 * DurationHelper. The session and template are looked up by id on every access. Changing the
 * enabled flag or sequence number writes the step to the database at once, but sends no
 * notification.
 */
package dk.velvatec.bct.shared.model;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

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

public class Step extends Element {

    /* region Instance variables */

    // Data fields
    private boolean mEnabled;
    /**
     * Session and template are held only as ids and resolved through getById on each call, so
     * every getter that needs them performs a database lookup.
     */
    private int mSequenceNo;
    private long mSessionId;
    private long mTemplateId;

    /* endregion */

    /* region Constructors */

    // Generic constructor
    public Step() {
    }

    // Model object constructor
    public Step(long id, String abbreviation, int duration, boolean enabled, int fadeDuration, int maxBPM, int maxMPM, String media, int mediaType, int minBPM, int minMPM, String name, int sequenceNo, long sessionId, long templateId, int tempoTolerance, int tempoAdjustment, int heats) {
        // Stores the values exactly as given, including any "<TEMPLATE>" or -1 markers, so a step
        // loaded this way keeps inheriting whatever it inherited when saved.
        mId = id;
        mAbbreviation = abbreviation;
        mDuration = duration;
        mEnabled = enabled;
        mFadeDuration = fadeDuration;
        mMaxBPM = maxBPM;
        mMaxMPM = maxMPM;
        mMedia = media;
        mMediaType = mediaType;
        mMinBPM = minBPM;
        mMinMPM = minMPM;
        mName = name;
        mSequenceNo = sequenceNo;
        mSessionId = sessionId;
        mTemplateId = templateId;
        mTempoTolerance = tempoTolerance;
        mTempoAdjustment = tempoAdjustment;
        mHeats = heats;
    }

    // New Step constructor - values default to those of the template
    public Step(long templateId, MediaType mediaType) {
        // A new step has id 0 and session 0 and is enabled. Every inheritable field is set to its
        // marker, so all values resolve to the template until they are edited.
        mId = 0;
        mAbbreviation = "<TEMPLATE>";
        mDuration = -1;
        mFadeDuration = -1;
        mEnabled = true;
        mMaxBPM = -1;
        mMaxMPM = -1;
        mMedia = "<TEMPLATE>";
        mMediaType = mediaType.getInt();
        mMinBPM = -1;
        mMinMPM = -1;
        mName = "<TEMPLATE>";
        mSequenceNo = 0;
        mSessionId = 0;
        mTemplateId = templateId;
        mTempoTolerance = -1;
        mTempoAdjustment = -1;
        mHeats = -1;
    }

    /* endregion */

    /* region Getters and Setters */

    // Is Enabled
    public boolean isEnabled() {
        return mEnabled;
    }
    public void setEnabled(boolean value) {
        mEnabled = value;
        // Saving with a null action and no refresh only writes the row: no change notification is
        // posted and valid songs are not recomputed.
        save(null, false);
    }

    // Sequence no
    public int getSequenceNo() {
        return mSequenceNo;
    }
    public void setSequenceNo(int newNo) {
        mSequenceNo = newNo;
        save(null, false);
    }

    // Session
    public Session getSession() {
        return Session.getById(mSessionId);
    }
    public long getSessionId() {
        return mSessionId;
    }
    public void setSessionId(long sessionId) {
        // Unlike the enabled and sequence setters, this does not save, so the caller must call
        // save for the new session to be persisted.
        mSessionId = sessionId;
    }

    // Template
    public Template getTemplate() {
        return Template.getById(mTemplateId);
    }
    @Override public long getTemplateId() {
        return mTemplateId;
    }
    public String getTemplateName() {
        return getTemplate().getTemplateName();
    }

    /* endregion */

    /* region Effective fields */

    // Media type - this override according to step instead of template
    @Override public MediaType getApplicableMediaType() {
        // A step type of Default means the template's media type applies; any other value
        // overrides it.
        return getMediaType() == MediaType.Default ? getTemplate().getMediaType() : getMediaType();
    }

    // Media - this override according to step instead of template
    @Override public String getApplicableMedia() {
        // Explicit step media wins. Under the marker, the template's media is used only if the
        // step type is Default or matches the template type. For example, a step with its own type
        // that differs from the template's gets an empty string, because the template's media
        // belongs to another type.
        if (!getMedia().equals("<TEMPLATE>")) return getMedia();
        return (getMediaType().equals(getTemplate().getMediaType()) || getMediaType() == MediaType.Default) ? getTemplate().getMedia() : "";
    }

    // Abbreviation
    @Override public String getApplicableAbbreviation() {
        return getAbbreviation().equals("<TEMPLATE>") ? getTemplate().getAbbreviation() : getAbbreviation();
    }

    // Duration
    @Override public int getApplicableDuration() {
        // For example, a stored duration of -1 with a template duration of 180 gives 180, while a
        // stored 120 gives 120.
        return getDuration() == -1 ? getTemplate().getDuration() : getDuration();
    }

    // Fade duration
    @Override public int getApplicableFadeDuration() {
        return getFadeDuration() == -1 ? getTemplate().getFadeDuration() : getFadeDuration();
    }

    // Maximum tempo
    @Override public int getApplicableMaxTempo() {
        // Each numeric getApplicable method follows the same rule: -1 falls back to the template
        // value and anything else is returned as is.
        return getMaxTempo() == -1 ? getTemplate().getMaxTempo() : getMaxTempo();
    }

    // Minimum tempo
    @Override public int getApplicableMinTempo() {
        return getMinTempo() == -1 ? getTemplate().getMinTempo() : getMinTempo();
    }

    // Name
    @Override public String getApplicableName() {
        return getName().equals("<TEMPLATE>") ? getTemplate().getName() : getName();
    }

    // Tempo tolerance
    @Override public int getApplicableTempoTolerance() {
        return getTempoTolerance() == -1 ? getTemplate().getTempoTolerance() : getTempoTolerance();
    }

    // Tempo adjustment
    @Override public int getApplicableTempoAdjustment() {
        return getTempoAdjustment() == -1 ? getTemplate().getTempoAdjustment() : getTempoAdjustment();
    }

    // Heats
    @Override public int getApplicableHeats() {
        return getHeats() == -1 ? getTemplate().getHeats() : getHeats();
    }

    // Effective maximum tempo
    @Override public double getEffectiveMaxTempo() {
        // The tempo bound is resolved first, so an inherited bound is adjusted as well, with this
        // step passed to the helper.
        return TempoHelper.getAdjustedTempo(this, getApplicableMaxTempo());
    }

    // Effective minimum tempo
    @Override public double getEffectiveMinTempo() {
        return TempoHelper.getAdjustedTempo(this, getApplicableMinTempo());
    }

    // Effective maximum duration
    @Override public int getEffectiveMaxDuration() {
        // The duration limits are worked out by DurationHelper from the whole step rather than
        // from a single field.
        return DurationHelper.getMaxDuration(this);
    }

    // Effective minimum duration
    @Override public int getEffectiveMinDuration() {
        return DurationHelper.getMinDuration(this);
    }

    /* endregion */

    /* region Public methods */

    // Step text
    public String getStepText() {
        // Only the name is shown when the abbreviation is empty or the template is a Pause.
        // Otherwise the abbreviation is added in brackets, so name "Waltz" with abbreviation "W"
        // gives "Waltz (W)".
        if (getApplicableAbbreviation().equals("") || getTemplate().getTemplateType() == TemplateType.Pause) return getApplicableName();
        return getApplicableName() + " (" + getApplicableAbbreviation() + ")";
    }

    // Copy
    public Step copy() {
        // The copy gets id 0, like a newly created step, and the raw fields including markers, so
        // it inherits from the same template in the same way.
        return new Step(0L, mAbbreviation, mDuration, mEnabled, mFadeDuration, mMaxBPM, mMaxMPM, mMedia, mMediaType, mMinBPM, mMinMPM, mName, mSequenceNo, mSessionId, mTemplateId, mTempoTolerance, mTempoAdjustment, mHeats);
    }

    /* endregion */

    /* region ListableObject implementation methods */

    @Override
    public long getListItemId() {
        return mId;
    }

    @Override
    public int getListItemLayout() {
        return R.layout.listitem_subline_switch;
    }

    @Override
    public String getHeadlineLeft() {
        return getStepText();
    }

    @Override
    public CharSequence getSublinesLeft() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        int primaryColour = ContextCompat.getColor(SharedApplication.getContext(), R.color.colorPrimary);
        int secondaryColour = ContextCompat.getColor(SharedApplication.getContext(), R.color.grey_500);

        SpannableString mediaInformationString = new SpannableString(MediaHelper.getApplicableMediaInformationText(this));
        // The media line is coloured with the primary colour when the step has no valid songs, and
        // grey otherwise.
        mediaInformationString.setSpan(new ForegroundColorSpan(MediaHelper.hasNoValidSongs(this) ? primaryColour : secondaryColour), 0, mediaInformationString.length(), 0);
        spannableStringBuilder.append(mediaInformationString);

        SpannableString durationInformationString = new SpannableString(DurationHelper.getDurationInformationText(SharedApplication.getContext().getString(R.string.effective_duration), this));
        // The duration line switches to the primary colour only when the effective minimum
        // duration is 0.
        if (getEffectiveMinDuration() == 0)
            durationInformationString.setSpan(new ForegroundColorSpan(primaryColour), 0, durationInformationString.length(), 0);
        spannableStringBuilder.append("\n");
        spannableStringBuilder.append(durationInformationString);

        // The tempo line is added only when the global setting and this step's session both enable
        // individual tempi; the session is fetched on each call.
        if (Settings.getInstance().isShowIndividualTempi()) {
            if (getSession().isIndividualTempi()) {
                spannableStringBuilder.append("\n");
                spannableStringBuilder.append(TempoHelper.getTempoInformationText(SharedApplication.getContext().getString(R.string.effective_tempo), this));
            }
        }

        return spannableStringBuilder;
    }

    @Override
    public Object getListItemDetail() {
        // The enabled flag is returned as the item detail, boxed as a Boolean.
        return mEnabled;
    }

    @Override
    public boolean isClickable() {
        // Dance steps are always clickable, other steps only in the full version
        return getTemplateType() == TemplateType.Dance || SharedApplication.isFullVersion();
    }

    @Override
    public String getHelpTitle(ListFragment listFragment) {
        return getStepText();
    }

    @Override
    public CharSequence getHelpMessage(ListFragment listFragment) {
        return HelpHelper.getHelpMessageForStepActions(this);
    }

    /* endregion */

    /* region Template type */

    @Override public TemplateType getTemplateType() {
        // The template type is not stored on the step; it is read from the template on each call.
        return getTemplate().getTemplateType();
    }

    /* endregion */

    /* region Static access methods */

    // Get by ID
    public static Step getById(long id) {
        return SharedApplication.getDBHelper().getStepById(id);
    }

    /* endregion */

    /* region Save and delete */

    // Save object
    @Override
    public void save(ElementAction elementAction, boolean refreshValidSongs) {
        // The row is always updated. A notification is posted only for a non-null action, and
        // valid songs are refreshed only when asked.
        SharedApplication.getDBHelper().updateStep(this);

        if (elementAction != null) NotificationCenter.postElementChanged(elementAction, this);
        if (refreshValidSongs) MediaHelper.refreshValidSongs(this);
    }

    // Delete object
    public void delete() {
        // Only the database row is removed; no change notification is posted.
        SharedApplication.getDBHelper().deleteStep(this);
    }

    /* endregion */
}
