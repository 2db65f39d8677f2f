/*
 * Turns session duration settings, all in seconds, into display text and into the shortest and
 * longest duration a template or step can take, with Constants.DurationFullSong as a marker
 * meaning the whole song. Each result combines a global Settings switch with the session's own
 * flag: in individual mode a step uses its applicable duration plus the session offset for its
 * template type, otherwise the session's fixed duration for that type. When random durations are
 * on, the variance widens that value in both directions, and the result is clamped at 0. The same
 * formatting helpers also build picker lists for durations, offsets and variances, plus a
 * multi-line explanation of how a step's range comes about.
 */
package dk.velvatec.bct.shared.helpers;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.TemplateType;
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

public class DurationHelper
{
	public static String getDanceDurationText(Session session)
	{
		return getDurationText(session.getDanceDuration(), session.getDanceDurationOffset(), session.getDanceDurationVariance(), session);
	}
	
	/**
	 * Builds a header line, then either the step's individual duration with the session offset for
	 * its type or the session's fixed duration, then any variance lines, and ends with the
	 * effective range from getDurationInformationText.
	 */
	public static String getDurationCalculationString(Step step)
	{
		String s = SharedApplication.getContext().getString(R.string.the_following_duration_factors_contribute);
		if (isIndividualDurationsEnabled(step))
		{
			s += "\n\n" + SharedApplication.getContext().getString(R.string.individual_duration) + ": " + getDurationTextForSeconds(step.getApplicableDuration());
			// The offset line is left out when the step's own duration is full song, matching
			// getMin/MaxDuration, which return the marker without adding an offset.
			if (step.getApplicableDuration() != Constants.DurationFullSong)
			{
				switch (step.getTemplateType())
				{
					case Dance:
						s += "\n" + SharedApplication.getContext().getString(R.string.dance_duration_offset) + ": " + getDurationOffsetTextForSeconds(step.getSession().getDanceDurationOffset());
						break;
					case Pause:
						s += "\n" + SharedApplication.getContext().getString(R.string.pause_duration_offset) + ": " + getDurationOffsetTextForSeconds(step.getSession().getPauseDurationOffset());
						break;
					case Interval:
						s += "\n" + SharedApplication.getContext().getString(R.string.interval_duration_offset) + ": " + getDurationOffsetTextForSeconds(step.getSession().getIntervalDurationOffset());
						break;
				}
			}
		}
		else
		{
			switch (step.getTemplateType())
			{
				case Dance:
					s += "\n\n" + SharedApplication.getContext().getString(R.string.dance_duration) + ": " + getDurationTextForSeconds(step.getSession().getDanceDuration());
			    break;
				case Pause:
					s += "\n\n" + SharedApplication.getContext().getString(R.string.pause_duration) + ": " + getDurationTextForSeconds(step.getSession().getPauseDuration());
			    break;
				case Interval:
					s += "\n\n" + SharedApplication.getContext().getString(R.string.interval_duration) + ": " + getDurationTextForSeconds(step.getSession().getIntervalDuration());
			    break;
			}
		}
		
		// Only dance and pause get a variance line; intervals have none, in line with
		// getDurationVarianceForTemplateType returning 0 for them.
		if (isRandomDurationsEnabled(step))
		{
			// Note that we must consider applicable duration because the applicable duration could be full song.
			if (step.getTemplateType() == TemplateType.Dance && step.getSession().getDanceDurationVariance() != 0 && !(isIndividualDurationsEnabled(step.getSession()) && step.getApplicableDuration() == Constants.DurationFullSong))
			{
				s += "\n" + SharedApplication.getContext().getString(R.string.random_dance_duration) + ": " + getDurationVarianceTextForSeconds(step.getSession().getDanceDurationVariance());
			}
			if (step.getTemplateType() == TemplateType.Pause && step.getSession().getPauseDurationVariance() != 0)
			{
				s += "\n" + SharedApplication.getContext().getString(R.string.random_pause_duration) + ": " + getDurationVarianceTextForSeconds(step.getSession().getPauseDurationVariance());
			}
		}
		
		// An empty prefix adds no label, so the line shows only the range.
		s += "\n\n" + SharedApplication.getContext().getString(R.string.result) + ": " + getDurationInformationText("", step);
		
		return s;
	}
	
	/**
	 * Session fixed duration for the type; any type not listed returns 0.
	 */
	private static int getDurationForTemplateType(TemplateType templateType, Session session)
	{
		switch (templateType)
		{
			case Dance:
				return session.getDanceDuration();
			case Pause:
				return session.getPauseDuration();
			case Interval:
				return session.getIntervalDuration();
		}
		return 0;
	}
	
	/**
	 * Shows a single value when min equals max, otherwise "min - max". Example: min 150, max 210
	 * with prefix "Dance" gives "Dance: 2:30 - 3:30".
	 */
	public static String getDurationInformationText(String sPrefix, Element element)
	{
		String sDurationText = "";
		if (!sPrefix.equals(""))
		{
			sDurationText += sPrefix + ": ";
		}
		
		sDurationText += getDurationTextForSeconds(element.getEffectiveMinDuration());
		if (element.getEffectiveMinDuration() != element.getEffectiveMaxDuration())
		{
			sDurationText += " - " + getDurationTextForSeconds(element.getEffectiveMaxDuration());
		}
		
		return sDurationText;
	}
	
	/**
	 * Session offset for the type; any type not listed returns 0.
	 */
	private static int getDurationOffsetForTemplateType(TemplateType templateType, Session session)
	{
		switch (templateType)
		{
			case Dance:
				return session.getDanceDurationOffset();
			case Pause:
				return session.getPauseDurationOffset();
			case Interval:
				return session.getIntervalDurationOffset();
		}
		return 0;
	}
	
	/**
	 * Positive values get "+ ", zero becomes the "individual" text, and negatives keep the "- "
	 * from getDurationTextForSeconds. Example: 30 gives "+ 0:30", -45 gives "- 0:45".
	 */
	private static String getDurationOffsetTextForSeconds(int iTotalSeconds)
	{
		String sDurationText = getDurationTextForSeconds(iTotalSeconds);
		
		if (iTotalSeconds > 0)
		{
			sDurationText = "+ " + sDurationText;
		}
		else if (iTotalSeconds == 0)
		{
			sDurationText = SharedApplication.getContext().getString(R.string.individual);
		}
		
		return sDurationText;
	}
	
	/**
	 * Example: individual durations off, random on, duration 180, variance 30 gives "3:00 ± 0:30".
	 * With individual on and offset -20 it starts with the "individual" text followed by "- 0:20".
	 */
	private static String getDurationText(int iDuration, int iOffset, int iVariance, Session session)
	{
		String sDurationText;
		
		if (isIndividualDurationsEnabled(session))
		{
			sDurationText = SharedApplication.getContext().getString(R.string.individual);
			
			// If there is an offset, we must include that in the duration text.
			if (iOffset != 0)
			{
				sDurationText += " " + getDurationOffsetTextForSeconds(iOffset);
			}
		}
		else
		{
			sDurationText = getDurationTextForSeconds(iDuration);
		}
		
		if (isRandomDurationsEnabled(session))
		{
			// If there is a variance, we must include that in the duration text.
			if (iVariance != 0)
			{
				sDurationText += " " + getDurationVarianceTextForSeconds(iVariance);
			}
		}
		
		return sDurationText;
	}
	
	/**
	 * The full-song marker is checked first, so it is never formatted as minutes and seconds.
	 */
	public static String getDurationTextForSeconds(int iTotalSeconds)
	{
		if (iTotalSeconds == Constants.DurationFullSong) // Special case for full song mode.
		{
			return SharedApplication.getContext().getString(R.string.full_song);
		}
		
		String sPrefix = "";
		// Negative input is formatted from its absolute value with a "- " prefix; -75 gives "-
		// 1:15".
		if (iTotalSeconds < 0)
		{
			iTotalSeconds = Math.abs(iTotalSeconds);
			sPrefix = "- ";
		}
		
		int iMinutes = iTotalSeconds / 60;
		int iSeconds = iTotalSeconds - iMinutes * 60;
		
		// Pad seconds with a 0 if seconds is < 10
		String sSeconds = String.format(Locale.getDefault(), "0%d", iSeconds);
		// "0%d" always adds a leading zero, so for 10 to 59 seconds the three-character result
		// drops it. Example: 5 gives "05", 42 gives "042", then "42". Minutes are not padded: 605
		// gives "10:05".
		if (sSeconds.length() == 3)
		{
			sSeconds = sSeconds.substring(1);
		}
		
		return sPrefix + String.format(Locale.getDefault(), "%d", iMinutes) + ":" + sSeconds;
	}
	
	private static String getDurationVarianceTextForSeconds(int iTotalSeconds)
	{
		return "\u00B1 " + getDurationTextForSeconds(iTotalSeconds);
	}
	
	/**
	 * Only dance and pause have a variance; intervals and every other type get 0, so their range
	 * never widens.
	 */
	private static int getDurationVarianceForTemplateType(TemplateType templateType, Session session)
	{
		switch (templateType)
		{
			case Dance:
				return session.getDanceDurationVariance();
			case Pause:
				return session.getPauseDurationVariance();
		}
		return 0;
	}
	
	public static String getFadeDurationText(Session session)
	{
		// Random durations do not apply to fade duration.
		return getDurationText(session.getFadeDuration(), session.getFadeDurationOffset(), 0, session);
	}
	
	public static String getIntervalDurationText(Session session)
	{
		// Random durations does not apply to interval duration.
		return getDurationText(session.getIntervalDuration(), session.getIntervalDurationOffset(), 0, session);
	}
	
	/**
	 * Return the maximum duration that can become effective for an element.
	 * @param element the element.
	 * @return the maximum duration.
	 */
	public static int getMaxDuration(Element element)
	{
		// Dispatches on the runtime type; any other Element gives 0.
		if (element instanceof Template)
		{
			return getMaxDuration((Template) element);
		}
		else if (element instanceof Step)
		{
			return getMaxDuration((Step) element);
		}
		return 0;
	}
	
	/**
	 * Return the maximum duration that can become effective for a template.
	 * @param template the element.
	 * @return the maximum duration.
	 */
	private static int getMaxDuration(Template template)
	{
		// isIndividualDurationsEnabled(template) checks only the global setting. A template's min
		// and max are therefore always equal: its own duration, or 0.
		return isIndividualDurationsEnabled(template) ? template.getDuration() : 0;
	}
	
	/**
	 * Return the maximum duration that can become effective for a step.
	 * @param step the element.
	 * @return the maximum duration.
	 */
	private static int getMaxDuration(Step step)
	{
		int iDuration;
		if (isIndividualDurationsEnabled(step.getSession()))
		{
			// If applicable duration is full song, so is the result.
			if (step.getApplicableDuration() == Constants.DurationFullSong)
			{
				return Constants.DurationFullSong;
			}
			
			iDuration = step.getApplicableDuration() + getDurationOffsetForTemplateType(step.getTemplateType(), step.getSession());
		}
		else
		{
			iDuration = getDurationForTemplateType(step.getTemplateType(), step.getSession());
		}
		
		// Example: applicable 180, offset -20, variance 30 gives max 190; getMinDuration gives 130
		// for the same inputs.
		if (isRandomDurationsEnabled(step.getSession()))
		{
			iDuration += getDurationVarianceForTemplateType(step.getTemplateType(), step.getSession());
		}
		
		// Clamping keeps a large negative offset from producing a negative duration.
		if (iDuration < 0)
		{
			iDuration = 0;
		}
		
		return iDuration;
	}

	/**
	 * Return the minimum duration that can become effective for an element.
	 * @param element the element.
	 * @return the minimum duration.
	 */
	public static int getMinDuration(Element element)
	{
		if (element instanceof Template)
		{
			return getMinDuration((Template) element);
		}
		else if (element instanceof Step)
		{
			return getMinDuration((Step) element);
		}
		return 0;
	}
	
	/**
	 * Return the minimum duration that can become effective for a template.
	 * @param template the element.
	 * @return the minimum duration.
	 */
	private static int getMinDuration(Template template)
	{
		return isIndividualDurationsEnabled(template) ? template.getDuration() : 0;
	}
	
	/**
	 * Return the minimum duration that can become effective for a step.
	 * @param step the element.
	 * @return the minimum duration.
	 */
	private static int getMinDuration(Step step)
	{
		int iDuration;
		if (isIndividualDurationsEnabled(step.getSession()))
		{
			// If applicable duration is full song, so is the result.
			if (step.getApplicableDuration() == Constants.DurationFullSong)
			{
				return Constants.DurationFullSong;
			}

			iDuration = step.getApplicableDuration() + getDurationOffsetForTemplateType(step.getTemplateType(), step.getSession());
		}
		else
		{
			iDuration = getDurationForTemplateType(step.getTemplateType(), step.getSession());
		}

		if (isRandomDurationsEnabled(step.getSession()))
		{
			// Subtracting the variance can go below zero, for example a 20-second pause with
			// variance 30 gives -10, which the clamp below raises to 0.
			iDuration -= getDurationVarianceForTemplateType(step.getTemplateType(), step.getSession());
		}
		
		if (iDuration < 0)
		{
			iDuration = 0;
		}

		return iDuration;
	}
	
	public static String getPauseDurationText(Session session)
	{
		return getDurationText(session.getPauseDuration(), session.getPauseDurationOffset(), session.getPauseDurationVariance(), session);
	}

    /**
     * A Template depends only on the global setting, a Step on its session, and any other element
     * gives false.
     */
    private static boolean isIndividualDurationsEnabled(Element element)
    {
        if (element instanceof Template)
        {
            return Settings.getInstance().isShowIndividualDurations();
        }
        else if (element instanceof Step)
        {
            Step step = (Step) element;
            return isIndividualDurationsEnabled(step.getSession());
        }
        return false;
    }

    public static boolean isIndividualDurationsEnabled(Session session)
	{
        // A null session gives false; otherwise both the global setting and the session flag must
        // be on.
        return session != null && Settings.getInstance().isShowIndividualDurations() && session.isIndividualDurations();
	}
	
	private static boolean isRandomDurationsEnabled(Element element)
	{
		if (element instanceof Template)
		{
			return Settings.getInstance().isShowRandomDurations();
		}
		else if (element instanceof Step)
		{
			Step step = (Step) element;
			return isRandomDurationsEnabled(step.getSession());
		}
		return false;
	}
	
	public static boolean isRandomDurationsEnabled(Session session)
	{
		return Settings.getInstance().isShowRandomDurations() && session.isRandomDurations();
	}

	/**
	 * Example: duration 200 and tempoModifier 1.1 give 200 * 0.9 = 180, rounded to the nearest
	 * second. With minimumDuration 190, a non-pause element gets 0, while a pause still gets 180.
	 * A modifier above 1 shortens the duration, and one below 1 lengthens it.
	 */
	static int getPlaybackDuration(Element element, int duration, double tempoModifier, int minimumDuration)
	{
		// Playback duration is calculated as duration * (2 - tempoModifier).
		int iPlaybackDuration;
			
		// Pauses are always changed; other elements only when the result reaches the minimum duration.
		if (duration * (2 - tempoModifier) >= minimumDuration || element.getTemplateType() == TemplateType.Pause)
		{
			iPlaybackDuration = (int)Math.round(duration * (2 - tempoModifier));
		}
		else
		{
			iPlaybackDuration = 0;
		}
		return iPlaybackDuration;
	}

	/**
	 * The list is ordered as follows: -1 "default" first when requested, then the full-song marker
	 * for every type except fade, then min to max in the type's step. A property type not listed
	 * keeps iMax -1, so the loop adds nothing.
	 */
	static ArrayList<PickerItem> getDurationPickerItems(Property property, boolean withDefaultValue)
	{
		ArrayList<PickerItem> pickerItems = new ArrayList<>();
		
		int iStep = 1;
		int iMin = 0;
		int iMax = -1;
		boolean fullSongEnabled = false; // Fade durations cannot be full song.
		switch (property.getPropertyType())
		{
			case ElementDance:
			case SessionDance:
				fullSongEnabled = true;
				iStep = Constants.DanceDurationMultiplier;
				iMin = 0;
				iMax = Constants.DanceDurationMax;
				break;
			case ElementFade:
			case SessionFade:
				iStep = Constants.FadeDurationMultiplier;
				iMin = 0;
				iMax = Constants.FadeDurationMax;
				break;
			case ElementInterval:
			case SessionInterval:
				fullSongEnabled = true;
				iStep = Constants.IntervalDurationMultiplier;
				iMin = 0;
				iMax = Constants.IntervalDurationMax;
				break;
			case ElementPause:
			case SessionPause:
				fullSongEnabled = true;
				iStep = Constants.PauseDurationMultiplier;
				iMin = 0;
				iMax = Constants.PauseDurationMax;
				break;
		}
		
		if (withDefaultValue)
		{
			pickerItems.add(new PickerItem(-1, SharedApplication.getContext().getString(R.string.default_value)));
		}
		
		if (fullSongEnabled)
		{
			pickerItems.add(new PickerItem(Constants.DurationFullSong, SharedApplication.getContext().getString(R.string.full_song)));
		}
		
		for (int i = iMin; i <= iMax; i += iStep)
		{
			pickerItems.add(new PickerItem(i, getDurationTextForSeconds(i)));
		}
		
		return pickerItems;
	}

	static ArrayList<PickerItem> getDurationOffsetPickerItems(Property property)
	{
		ArrayList<PickerItem> pickerItems = new ArrayList<>();
		
		int iMin = 0;
		int iMax = -1;
		
		// Offsets run symmetrically in one-second steps, so pause gives -60..60, which is 121
		// items, with 0 shown as the "individual" text. Any other property type, including the
		// Element* types, yields an empty list because iMax -1 is below iMin 0.
		switch (property.getPropertyType())
		{
			case SessionDance:
				iMin = -150;
				iMax = 150;
				break;
			case SessionFade:
				iMin = -10;
				iMax = 10;
				break;
			case SessionInterval:
				iMin = -1800;
				iMax = 1800;
				break;
			case SessionPause:
				iMin = -60;
				iMax = 60;
				break;
		}
		
		for (int i = iMin; i <= iMax; i++)
		{
			pickerItems.add(new PickerItem(i, getDurationOffsetTextForSeconds(i)));
		}
		
		return pickerItems;
	}
	
	static ArrayList<PickerItem> getDurationVariancePickerItems(Property property)
	{
		ArrayList<PickerItem> pickerItems = new ArrayList<>();
		
		int iMin = 0;
		int iMax = -1;
		
		// Only session dance (0..300) and session pause (0..120) have variances, in one-second
		// steps, with 0 shown as "± 0:00". Any other type yields an empty list.
		switch (property.getPropertyType())
		{
			case SessionDance:
				iMin = 0;
				iMax = 300;
				break;
			case SessionPause:
				iMin = 0;
				iMax = 120;
				break;
		}
		
		for (int i = iMin; i <= iMax; i++)
		{
			pickerItems.add(new PickerItem(i, getDurationVarianceTextForSeconds(i)));
		}
		
		return pickerItems;
	}
}
