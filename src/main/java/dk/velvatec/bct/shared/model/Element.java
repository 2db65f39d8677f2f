/*
 * Holds one list element's shared settings: names, abbreviation, durations, heats, tempo tolerance
 * and adjustment, media, and tempo bounds kept separately in MPM and BPM. The change-tracking
 * setters compare the new value with the stored one. Only on a real change do they write the field
 * and call the abstract save, passing an ElementAction and a flag saying whether valid songs must
 * be refreshed. The tempo setters and getters pick the MPM or BPM field from the unit in the
 * Settings singleton, so their meaning follows that setting at call time. Subclasses supply save,
 * the session and template links, and the Applicable and Effective values.
 */
package dk.velvatec.bct.shared.model;

import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.enums.TemplateType;

public abstract class Element extends ListItem {
    /**
     * Fields are package-private, so code in this package can write them directly, bypassing the
     * change checks and save calls of the setters.
     */
    long mId;
    String mName;
    String mTemplateName;
    String mAbbreviation;
    /**
     * Int code of a TemplateType; getTemplateType converts it back with fromInt.
     */
    int mTemplateType;
    /**
     * Tempo bounds exist in both units; only the pair matching the current Settings unit is read
     * or written through the min and max tempo methods.
     */
    int mMinMPM;
    int mMaxMPM;
    int mMinBPM;
    int mMaxBPM;
    String mMedia;
    /**
     * Int code of a MediaType, compared in setMediaType through getInt and read back through
     * fromInt.
     */
    int mMediaType;
    int mDuration;
    int mFadeDuration;
    int mHeats;
    int mTempoTolerance;
    int mTempoAdjustment;

    public void setAbbreviation(String abbreviation) {
        // The argument must be non-null, since equals is called on it; a null stored value simply
        // counts as a change.
        if (!abbreviation.equals(mAbbreviation)) {
            mAbbreviation = abbreviation;
            save(ElementAction.AbbreviationChanged,false);
        }
    }

    public String getAbbreviation() {
        return mAbbreviation;
    }

    abstract public String getApplicableAbbreviation();

    public void setDuration(int duration) {
        if (duration != mDuration) {
            mDuration = duration;
            // Passes true so save refreshes the valid songs, as the tempo tolerance, tempo
            // adjustment, media and media type setters do; fade duration, heats, name,
            // abbreviation and template name pass false.
            save(ElementAction.DurationChanged, true);
        }
    }

    abstract public int getApplicableDuration();

    public int getDuration() {
        return mDuration;
    }

    public void setFadeDuration(int fadeDuration) {
        if (fadeDuration != mFadeDuration) {
            mFadeDuration = fadeDuration;
            save(ElementAction.FadeDurationChanged, false);
        }
    }

    abstract public int getApplicableFadeDuration();

    public int getFadeDuration() {
        return mFadeDuration;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public int getMaxBPM() {
        return mMaxBPM;
    }

    public int getMaxMPM() {
        return mMaxMPM;
    }

    abstract public int getApplicableMaxTempo();

    public void setMaxTempo(int maxTempo) {
        // Compares against the current unit's value and writes only that unit's field: with BPM
        // selected and mMaxBPM at 120, setMaxTempo(124) sets mMaxBPM to 124 and leaves mMaxMPM
        // alone. No save is called, so no ElementAction is reported.
        if (maxTempo != getMaxTempo()) {
            switch (Settings.getInstance().getTempoMeasuringUnit()) {
                case MPM:
                    mMaxMPM = maxTempo;
                    break;
                case BPM:
                    mMaxBPM = maxTempo;
                    break;
            }
        }
    }

    public int getMaxTempo() {
        switch (Settings.getInstance().getTempoMeasuringUnit()) {
            case MPM:
                return getMaxMPM();
            case BPM:
                return getMaxBPM();
        }
        // Reached only if the unit matches neither case.
        return 0;
    }

    abstract public double getEffectiveMaxTempo();

    public void setMedia(String media) {
        // Refreshes the valid songs by default.
        setMedia(media, true);
    }

    /**
     * refreshValidSongs is passed to save, which then refreshes the valid songs.
     */
    public void setMedia(String media, boolean refreshValidSongs) {
        if(!media.equals(mMedia)) {
            mMedia = media;
            save(ElementAction.MediaChanged, refreshValidSongs);
        }
    }

    abstract public String getApplicableMedia();

    public String getMedia() {
        return mMedia;
    }

    public void setMediaType(MediaType mediaType, boolean notify) {
        if (mediaType.getInt() != mMediaType) {
            mMediaType = mediaType.getInt();
            // The media is replaced without going through setMedia, so no MediaChanged action is
            // saved; Default gets Constants.TemplateDefaultString and any other type an empty
            // string.
            mMedia = mediaType == MediaType.Default ? Constants.TemplateDefaultString : "";
            // With notify false the new type and media sit only in the fields, and a later save
            // call is needed to report them.
            if (notify) {
                save(ElementAction.MediaTypeChanged, true);
            }
        }
    }

    public abstract MediaType getApplicableMediaType();

    public MediaType getMediaType() {
        return MediaType.fromInt(mMediaType);
    }

    public int getMinBPM() {
        return mMinBPM;
    }

    public int getMinMPM() {
        return mMinMPM;
    }

    abstract public int getApplicableMinTempo();

    abstract public double getEffectiveMinTempo();

    public void setMinTempo(int minTempo) {
        // Same unit-based choice as setMaxTempo, and likewise without a save call.
        if (minTempo != getMinTempo()) {
            switch (Settings.getInstance().getTempoMeasuringUnit()) {
                case MPM:
                    mMinMPM = minTempo;
                    break;
                case BPM:
                    mMinBPM = minTempo;
                    break;
            }
        }
    }

    public int getMinTempo() {
        switch (Settings.getInstance().getTempoMeasuringUnit()) {
            case MPM:
                return getMinMPM();
            case BPM:
                return getMinBPM();
        }
        return 0;
    }

    abstract public int getEffectiveMaxDuration();

    abstract public int getEffectiveMinDuration();

    public void setName(String name) {
        if (!name.equals(mName)) {
            mName = name;
            save(ElementAction.NameChanged, false);
        }
    }

    abstract public String getApplicableName();

    public String getName() {
        return mName;
    }

    public void setTemplateName(String templateName) {
        // Reported as Renamed rather than NameChanged; it updates mTemplateName, which is separate
        // from mName.
        if (!templateName.equals(mTemplateName)) {
            mTemplateName = templateName;
            save(ElementAction.Renamed, false);
        }
    }

    public String getTemplateName() {
        return mTemplateName;
    }

    public abstract long getTemplateId();

    public TemplateType getTemplateType() {
        return TemplateType.fromInt(mTemplateType);
    }

    public void setTempoTolerance(int tempoTolerance) {
        if (tempoTolerance != mTempoTolerance) {
            mTempoTolerance = tempoTolerance;
            save(ElementAction.TempoToleranceChanged, true);
        }
    }

    abstract public int getApplicableTempoTolerance();

    public int getTempoTolerance() {
        return mTempoTolerance;
    }

    public void setTempoAdjustment(int tempoAdjustment) {
        if (tempoAdjustment != mTempoAdjustment) {
            mTempoAdjustment = tempoAdjustment;
            save(ElementAction.TempoAdjustmentChanged, true);
        }
    }

    public int getTempoAdjustment() {
        return mTempoAdjustment;
    }

    abstract public int getApplicableTempoAdjustment();

    public void setHeats(int heats) {
        if (heats != mHeats) {
            mHeats = heats;
            save(ElementAction.HeatsChanged, false);
        }
    }

    public int getHeats() {
        return mHeats;
    }

    abstract public int getApplicableHeats();

    /**
     * Listeners are told when the action, which names what changed, is not null; refreshValidSongs
     * controls whether the valid songs are refreshed.
     */
    abstract public void save(ElementAction elementAction, boolean refreshValidSongs);

    abstract public Session getSession();
}
