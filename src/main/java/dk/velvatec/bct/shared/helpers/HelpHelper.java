/*
 * Builds the help text shown for the app's screens: session and template lists, session, template,
 * step and sequence views, media, logs, settings, the player and single properties. Most public
 * methods start a SpannableStringBuilder from a string resource with getBuilder, then add
 * paragraphs through appendString and appendText, each after a blank line. Action entries come
 * from getActionText as an italic title line over a description. Which paragraphs appear is
 * decided from shared global state: the full-version flag and current session in
 * SharedApplication, the Settings singleton, the player's state and the SessionHelper,
 * TemplateHelper and SequenceHelper checks. getHelpMessageForProperty dispatches per property
 * type, picking template or step wording from the fragment's class.
 */
package dk.velvatec.bct.shared.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.enums.PlayerState;
import dk.velvatec.bct.shared.enums.TemplateMode;
import dk.velvatec.bct.shared.enums.TemplateType;
import dk.velvatec.bct.shared.fragments.ListFragment;
import dk.velvatec.bct.shared.fragments.StepFragment;
import dk.velvatec.bct.shared.fragments.TemplateFragment;
import dk.velvatec.bct.shared.interfaces.MediaSelectedListener;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.Media;
import dk.velvatec.bct.shared.model.Property;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Step;
import dk.velvatec.bct.shared.model.Template;

import java.util.Locale;

/**
 * Stateless holder of static methods; every method reads SharedApplication.getContext() for
 * resources, so that context must exist before any help text is built.
 */
public class HelpHelper
{
    // Session

    public static CharSequence getHelpMessageForSessionList()
    {
        // The session list text is intro, tap hint, an optional long-press hint, the actions
        // header, then Add (full version only) and Sort, each part separated by a blank line.
        SpannableStringBuilder builder = getBuilder(R.string.help_session_list);
        appendString(builder, R.string.help_session_list_tap);
        // Long-press and Add are left out unless the full version is active, so the help only
        // describes gestures the lite version actually has.
        if (SharedApplication.isFullVersion())
        {
            appendString(builder, R.string.help_session_list_longpress);
        }
        // Passing getText's CharSequence to appendText gives the same result as appendString with
        // the resource id; both add a blank line and keep any styling in the resource.
        appendText(builder, SharedApplication.getContext().getText(R.string.help_available_actions));
        if (SharedApplication.isFullVersion()) 
        {
            appendText(builder, getActionText(R.string.add, R.string.help_session_action_add));
        }
        appendText(builder, getActionText(R.string.sort, R.string.help_session_action_sort));
        return builder;
    }

    /**
     * Starts with the actions header and adds one entry per action that SessionHelper allows; if
     * none is allowed, the result is just the header.
     */
    public static CharSequence getHelpMessageForSessionActions(Session session)
    {
        SpannableStringBuilder builder = getBuilder(R.string.help_available_actions);
        // Save and Restore depend on the session passed in, while Copy, Rename and Delete are
        // checked without it.
        if (SessionHelper.canSaveSession(session))
        {
            appendText(builder, getActionText(R.string.save, R.string.help_session_action_save));
        }
        if (SessionHelper.canRestoreSession(session))
        {
            appendText(builder, getActionText(R.string.restore, R.string.help_session_action_restore));
        }
        if (SessionHelper.canCopySession())
        {
            appendText(builder, getActionText(R.string.copy, R.string.help_session_action_copy));
        }
        if (SessionHelper.canRenameSession())
        {
            appendText(builder, getActionText(R.string.rename, R.string.help_session_action_rename));
        }
        if (SessionHelper.canDeleteSession())
        {
            appendText(builder, getActionText(R.string.delete, R.string.help_session_action_delete));
        }
        return builder;
    }

    /**
     * Composes intro, an optional changed notice, the property long-press hint, the nested actions
     * block (which brings its own header) and finally Start, which is always listed.
     */
    public static CharSequence getHelpMessageForSession(Session session)
    {
        SpannableStringBuilder builder = getBuilder(R.string.help_session);
        // The changed-session paragraph appears only while the session reports unsaved changes,
        // right after the intro.
        if (session.isSessionChanged())
        {
            appendString(builder, R.string.help_session_changed);
        }
        appendString(builder, R.string.help_property_longpress);
        // The nested builder is appended as a CharSequence, so the italic spans on its action
        // titles carry over into this message.
        appendText(builder, getHelpMessageForSessionActions(session));
        appendText(builder, getActionText(R.string.start, R.string.help_session_action_start));
        return builder;
    }

    // Template list

    public static CharSequence getHelpMessageForTemplateList(TemplateMode templateMode)
    {
        SpannableStringBuilder builder = getBuilder(R.string.help_template_list);
        // A null templateMode makes this switch throw NullPointerException; a mode not listed here
        // leaves only the intro text.
        switch (templateMode) 
        {
            case ShowTemplates:
                appendString(builder, R.string.help_template_list_tap);
                appendString(builder, R.string.help_template_list_longpress);
                appendString(builder, R.string.help_available_actions);
                appendText(builder, getActionText(R.string.add, R.string.help_template_action_add));
                break;        
            case PickAsSequenceStep:
                // The picking modes replace the builder, throwing away the intro built above, so
                // the result is only the picking text with no actions.
                builder = getBuilder(R.string.help_template_list_sequence_step);
                break;
            case PickAsHeatPauseStep:
                builder = getBuilder(R.string.help_template_list_heat_pause);
                break;
        }
        return builder;
    }

    /**
     * Copy and Rename depend only on TemplateHelper's global checks, Delete on the given template;
     * with none allowed only the header is returned.
     */
    public static CharSequence getHelpMessageForTemplateActions(Template template)
    {
        SpannableStringBuilder builder = getBuilder(R.string.help_available_actions);
        if (TemplateHelper.canCopyTemplate())
        {
            appendText(builder, getActionText(R.string.copy, R.string.help_template_action_copy));
        }
        if (TemplateHelper.canRenameTemplate())
        {
            appendText(builder, getActionText(R.string.rename, R.string.help_template_action_rename));
        }
        // Delete is the only template action whose availability depends on the template itself.
        if (TemplateHelper.canDeleteTemplate(template))
        {
            appendText(builder, getActionText(R.string.delete, R.string.help_template_action_delete));
        }
        return builder;
    }

    // Valid Songs

    public static CharSequence getHelpMessageForValidSongsActions()
    {
        SpannableStringBuilder builder = getBuilder(R.string.help_available_actions);
        appendText(builder, getActionText(R.string.listen, R.string.help_song_action_listen));
        return builder;
    }

    // Log list

    public static CharSequence getHelpMessageForLogList()
    {
        // Fixed text: intro, long-press hint, header and the Clear action, with no version or
        // state checks.
        SpannableStringBuilder builder = getBuilder(R.string.help_log_list);
        appendString(builder, R.string.help_log_list_longpress);
        appendString(builder, R.string.help_available_actions);
        appendText(builder, getActionText(R.string.clear, R.string.help_log_list_action_clear));
        return builder;
    }

    // Log

    public static CharSequence getHelpMessageForLog()
    {
        // Embeds getHelpMessageForLogActions, so the log view lists Log note and Delete beneath
        // its intro.
        SpannableStringBuilder builder = getBuilder(R.string.help_log);
        appendText(builder, getHelpMessageForLogActions());
        return builder;
    }

	/**
	 * Single-paragraph message with no actions attached.
	 */
	public static CharSequence getHelpMessageForLogStep()
    {
        return getBuilder(R.string.help_log_step);
    }

    // Media

    public static CharSequence getHelpMessageForMedia(MediaSelectedListener mediaSelectedListener, boolean mediaFolder)
    {
        SpannableStringBuilder builder;
        // The media-folder flag wins over the listener check; only when it is false does the
        // listener's class pick template or step wording.
        if (mediaFolder)
        {
            builder = getBuilder(R.string.help_media_media_folder);
        }
        else
        {
            // Any listener that is not a TemplateFragment, including null, gets the step wording.
            if (mediaSelectedListener instanceof TemplateFragment)
            {
                builder = getBuilder(R.string.help_media_template);
            }
            else 
            {
                builder = getBuilder(R.string.help_media_step);
            }
        }

        // Description of common media actions.
        
        if (SharedApplication.isFullVersion() && !mediaFolder)
        {
            // The long-press hint needs the full version and a non-folder context; Search and
            // Clear below are listed in every case.
            appendString(builder, R.string.help_media_longpress);
        }

        // List the actions.

        appendString(builder, R.string.help_available_actions);

        appendText(builder, getActionText(R.string.search, R.string.help_media_action_search));
        appendText(builder, getActionText(R.string.clear, R.string.help_media_action_clear));
        return builder;
    }

    /**
     * Only Song media gets the Listen entry; for any other media type the result is the bare
     * actions header.
     */
    public static CharSequence getHelpMessageForMediaActions(Media media)
    {
        SpannableStringBuilder builder = getBuilder(R.string.help_available_actions);
        if (media.getMediaType() == MediaType.Song)
        {
            appendText(builder, getActionText(R.string.listen, R.string.help_song_action_listen));
        }
        return builder;
    }

    // Various helpers

    private static SpannableStringBuilder getBuilder(int resourceId)
    {
        // Every message starts here, so the first paragraph never has a leading blank line; later
        // parts add their own separators.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // getText returns the resource as a CharSequence, which keeps any styling markup from the
        // string resource, unlike getString.
        ssb.append(SharedApplication.getContext().getText(resourceId));
        return ssb;
    }

    private static void appendString(SpannableStringBuilder ssb, int resourceId)
    {
        // The two newlines put a blank line before each added paragraph; adding appendString and
        // appendText calls in a new order moves the separators along with them.
        ssb.append("\n\n");
        ssb.append(SharedApplication.getContext().getText(resourceId));
    }

    private static void appendText(SpannableStringBuilder ssb, CharSequence text)
    {
        // Same separator rule as appendString, for text already built, such as action entries or
        // nested action blocks.
        ssb.append("\n\n");
        ssb.append(text);
    }

    /**
     * Builds one action entry as two lines: the title in italics, a single newline, then the plain
     * description, so in a list each entry is set apart by the blank line appendText adds before
     * it.
     */
    private static CharSequence getActionText(int resourceIdTitle, int resourceIdText)
    {
        Context context;
        context = SharedApplication.getContext();
                        
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString ss1 = new SpannableString(context.getText(resourceIdTitle));
        // The italic span covers exactly the title, from 0 to its length, so the description
        // appended afterwards stays upright.
        ss1.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss1.length(), 0);
        ssb.append(ss1);
        ssb.append("\n");
        ssb.append(context.getText(resourceIdText));
        return ssb;
    }

    /**
     * Fixed actions block for a log entry, reused by getHelpMessageForLog.
     */
    public static CharSequence getHelpMessageForLogActions()
    {
        SpannableStringBuilder builder = getBuilder(R.string.help_available_actions);
        appendText(builder, getActionText(R.string.log_note, R.string.help_log_action_log_note));
        appendText(builder, getActionText(R.string.delete, R.string.help_log_action_delete));
        return builder;
    }

    // Sequence

    public static CharSequence getHelpMessageForSequence()
    {
        // Intro, a long-press hint and Add and Rearrange appear only in the full version; the
        // toggle hint is listed in every version.
        SpannableStringBuilder builder = getBuilder(R.string.help_sequence);

        // Description of common sequence actions.

        if (SharedApplication.isFullVersion())
        {
            appendString(builder, R.string.help_sequence_longpress);
        }

        // List the actions.
        
        appendString(builder, R.string.help_available_actions);

        if (SharedApplication.isFullVersion())
        {
            appendText(builder, getActionText(R.string.add, R.string.help_sequence_action_add));
        }

        // Toggle is added with appendString, so it is a plain paragraph without the italic title
        // that the other entries get.
        appendString(builder, R.string.help_sequence_action_toggle);

        if (SharedApplication.isFullVersion())
        {
            appendText(builder, getActionText(R.string.rearrange, R.string.help_sequence_action_rearrange));
        }

        return builder;
    }

    // Valid Songs

    public static CharSequence getHelpMessageForValidSongs(Element element) 
    {
        // A Step gets an extra duration paragraph; a Template, or any other Element, gets only the
        // intro plus the optional tolerance hint.
        SpannableStringBuilder builder = getBuilder(R.string.help_valid_songs);
        if (element instanceof Step)
        {
            appendString(builder, R.string.help_valid_songs_duration);
        }
        // Both settings must be on for the tolerance paragraph; if either is off, it is skipped
        // whatever the element or session.
        if (Settings.getInstance().isShowIndividualTempi() && Settings.getInstance().isShowTempoTolerances())
        {
            // Only show hint about tempo tolerance if it can actually have an effect.

            Session session = SharedApplication.getCurrentSession();
            // Templates always qualify; for other elements a current session with individual tempi
            // is needed, and a null session simply skips the hint.
            if (element instanceof Template || (session != null && session.isIndividualTempi()))
            {
                appendString(builder, R.string.help_valid_songs_tempo_tolerance);
            }
        }
        return builder;
    }

    // Step

    public static CharSequence getHelpMessageForStepActions(Step step)
    {
        // Each action is checked by SequenceHelper: Insert and Copy globally, Delete for the given
        // step.
        SpannableStringBuilder builder = getBuilder(R.string.help_available_actions);
        if (SequenceHelper.canAddStep()) 
        {
            appendText(builder, getActionText(R.string.insert, R.string.help_step_action_insert));
        }
        if (SequenceHelper.canCopyStep())
        {
            appendText(builder, getActionText(R.string.copy, R.string.help_step_action_copy));
        }
        if (SequenceHelper.canDeleteStep(step))
        {
            appendText(builder, getActionText(R.string.delete, R.string.help_step_action_delete));
        }
        return builder;
    }

    // Template

    public static CharSequence getHelpMessageForTemplate(Template template)
    {
        // Intro, the property long-press hint and the nested template actions block, which brings
        // its own header.
        SpannableStringBuilder ssb;
        ssb = getBuilder(R.string.help_template);
        appendString(ssb, R.string.help_property_longpress);
        appendText(ssb, getHelpMessageForTemplateActions(template));
        return ssb;
    }

    // Step

    public static CharSequence getHelpMessageForStep(Step step)
    {
        SpannableStringBuilder ssb;
        ssb = getBuilder(R.string.help_step);
        appendString(ssb, R.string.help_property_longpress);
        // The template paragraph is shown only when the Show templates setting is on.
        if (Settings.getInstance().isShowTemplates())
        {
            appendString(ssb, R.string.help_step_template);
        }
        // Unlike the template message, the whole step actions block, header included, is omitted
        // outside the full version.
        if (SharedApplication.isFullVersion())
        {
            appendText(ssb, getHelpMessageForStepActions(step));
        }
        return ssb;
    }
    
    // Settings

    public static CharSequence getHelpMessageForSettings()
    {
        // Refresh is listed in every version; Backup and Restore are added only in the full
        // version.
        SpannableStringBuilder ssb;
        ssb = getBuilder(R.string.help_settings);
        appendString(ssb, R.string.help_settings_longpress);
        appendString(ssb, R.string.help_available_actions);
        appendText(ssb, getActionText(R.string.refresh, R.string.help_settings_action_refresh));

        if (SharedApplication.isFullVersion()) 
        {
            appendText(ssb, getActionText(R.string.backup, R.string.help_settings_action_backup));
            appendText(ssb, getActionText(R.string.restore, R.string.help_settings_action_restore));
        }

        return ssb;
    }
    
    // Player

    public static CharSequence getHelpMessageForPlayer(boolean pause) 
    {
        CharSequence result;
        PlayerState playerState;

        // A missing player is treated as Stopped, so the help can be built before any playback has
        // started.
        playerState = PlayerState.Stopped;
        if (SharedApplication.getPlayer() != null)
        {
            playerState = SharedApplication.getPlayer().currentPlayerState;
        }

        SpannableStringBuilder ssb = null;
        // ssb stays null while stopped, which is how the later code knows no description
        // paragraphs were written.
        if (playerState != PlayerState.Stopped) 
        {
            ssb = getBuilder(R.string.help_player_current);

            // Description of common player actions.
            
            if (SharedApplication.isFullVersion())
            {
                appendString(ssb, R.string.help_player_navigation);
            }

            appendString(ssb, R.string.help_player_volume);

            if (SharedApplication.isFullVersion()) 
            {
                // In the full version the tempo paragraph has two variants, picked by whether the
                // current session uses individual tempi.
                if (TempoHelper.isIndividualTempiEnabled(SharedApplication.getCurrentSession()))
                {
                    appendString(ssb, R.string.help_player_tempo_individual);
                }
                else
                {
                    appendString(ssb, R.string.help_player_tempo);
                }
            }
        }
        
        // Create the help string.

        if (ssb != null)
        {
            // When descriptions exist the header is appended after them; when stopped the header
            // itself becomes the first paragraph, so no leading blank line appears.
            appendString(ssb, R.string.help_available_actions);
            result = ssb;
        }
        else
        {
            // result and ssb refer to the same builder, so the actions appended below still end up
            // in the returned text.
            ssb = getBuilder(R.string.help_available_actions);
            result = ssb;
        }

        // Append the actions.

        if (playerState != PlayerState.Stopped) 
        {
            // Every non-stopped state gets End; Close, Add note and Rate the app only apply when
            // stopped.
            appendText(ssb, getActionText(R.string.end, R.string.help_player_action_end));
        }

        // Close and Rate the app are listed in every version when stopped; Add note needs the full
        // version.
        if (playerState == PlayerState.Stopped) 
        {
            appendText(ssb, getActionText(R.string.close, R.string.help_player_action_close));

            if (SharedApplication.isFullVersion())
            {
                appendText(ssb, getActionText(R.string.add_note, R.string.help_player_action_add_note));
            }
            
            appendText(ssb, getActionText(R.string.rate_the_app, R.string.help_player_action_review));
        }

        // Pause and Resume need the Playing state and the full version; the pause flag chooses
        // which one, so at most one is listed. Any other non-stopped state gets neither.
        if (playerState == PlayerState.Playing && !pause && SharedApplication.isFullVersion()) 
        {
            appendText(ssb, getActionText(R.string.pause, R.string.help_player_action_pause));
        }

        // With pause true the Resume entry replaces Pause.
        if (playerState == PlayerState.Playing && pause && SharedApplication.isFullVersion())
        {
            appendText(ssb, getActionText(R.string.resume, R.string.help_player_action_resume));
        }

        return result;
    }

    // Heat Pause

    private static CharSequence getHelpMessageForHeatPause()
    {
        // Private builder for the heat pause property: description, actions header and the switch
        // entry.
        SpannableStringBuilder ssb;
        ssb = getBuilder(R.string.help_property_heat_pause);
        appendString(ssb, R.string.help_available_actions);
        appendText(ssb, getActionText(R.string.switch_heat_pause, R.string.help_property_heat_pause_action_switch));
        return ssb;
    }

	// Properties { CharSequence or String }
    
    public static CharSequence getHelpMessageForProperty(Property property, ListFragment fragment)
    {
        // A property whose type is null makes this switch throw NullPointerException. Many cases
        // return a plain String from getString, which carries no styling, while the builder-based
        // ones keep spans.
        switch (property.getPropertyType())
        {
            case Abbreviation:
                return getHelpMessageForAbbreviation(fragment);
            case EffectiveDuration:
                return getHelpMessageForEffectiveDuration();
            case EffectiveTempo:
                return getHelpMessageForEffectiveTempo();
            case ElementDance:
            // The three duration kinds share one message, chosen only by template or step context.
            case ElementInterval:
            case ElementPause:
                return getHelpMessageForElementDuration(fragment);
            case ElementFade:
                return getHelpMessageForElementFadeDuration(fragment);
            case ElementHeats:
                return getHelpMessageForElementHeats(fragment);
            case ElementTempoAdjustment:
                return getHelpMessageForElementTempoAdjustment(fragment);
            case SessionHeats:
                // getString drops any styling in these resources, unlike the getText used by
                // getBuilder.
                return SharedApplication.getContext().getString(R.string.help_property_heats);
            case HeatPause:
                return getHelpMessageForHeatPause();
            case HeatType:
                return SharedApplication.getContext().getString(R.string.help_property_heat_type);
            case IndividualDurations:
                return SharedApplication.getContext().getString(R.string.help_property_individual_durations);
            case IndividualHeats:
                return SharedApplication.getContext().getString(R.string.help_property_individual_heats);
            case IndividualTempi:
                return SharedApplication.getContext().getString(R.string.help_property_individual_tempi);
            // Calls the private ListFragment overload, not the public media screen method with a
            // listener and folder flag.
            case Media:
                return getHelpMessageForMedia(fragment);
            case MediaFolder:
                return SharedApplication.getContext().getString(R.string.help_property_media_folder);
            case MediaType:
                return getHelpMessageForMediaType(fragment);
            case Name:
                return getHelpMessageForName(fragment);
            case RandomDurations:
                return SharedApplication.getContext().getString(R.string.help_property_random_durations);
            case Sequence:
                return SharedApplication.getContext().getString(R.string.help_property_sequence);
            case SequenceRepetitions:
                return SharedApplication.getContext().getString(R.string.help_property_sequence_repetitions);
            case SessionDance:
                return getHelpMessageForSessionDance();
            case SessionFade:
                return getHelpMessageForSessionFade();
            case SessionInterval:
                return getHelpMessageForSessionInterval();
            case SessionPause:
                return getHelpMessageForSessionPause();
            case ShowHeats:
                return SharedApplication.getContext().getString(R.string.help_property_show_heats);
            case ShowHelp:
                return SharedApplication.getContext().getString(R.string.help_property_show_help);
            case ShowIndividualDurations:
                return SharedApplication.getContext().getString(R.string.help_property_show_individual_durations);
            case ShowIndividualHeats:
                return SharedApplication.getContext().getString(R.string.help_property_show_individual_heats);
            case ShowIndividualTempi:
                return SharedApplication.getContext().getString(R.string.help_property_show_individual_tempi);
            case ShowLog:
                return SharedApplication.getContext().getString(R.string.help_property_show_log);
            case ShowRandomDurations:
                return SharedApplication.getContext().getString(R.string.help_property_show_random_durations);
            case ShowSequenceRepetitions:
                return SharedApplication.getContext().getString(R.string.help_property_show_sequence_repetitions);
            case ShowTemplates:
                return SharedApplication.getContext().getString(R.string.help_property_show_templates);
            case ShowTempoTolerances:
                return SharedApplication.getContext().getString(R.string.help_property_show_tempo_tolerances);
            case StepType:
                return SharedApplication.getContext().getString(R.string.help_property_step_type);
            case TemplateType:
                return SharedApplication.getContext().getString(R.string.help_property_template_type);
            case Tempo:
                return SharedApplication.getContext().getString(R.string.help_property_tempo);
            case SessionTempoAdjustment:
                return SharedApplication.getContext().getString(R.string.help_property_tempo_adjustment);
            case ShuffleSequence:
                return SharedApplication.getContext().getString(R.string.help_property_shuffle_sequence);
            case TempoMeasuringUnit:
                return SharedApplication.getContext().getString(R.string.help_property_tempo_measuring_unit);
            case TempoTolerance:
                return SharedApplication.getContext().getString(R.string.help_property_tempo_tolerance);
            case ValidSongs:
                return getHelpMessageForPropertyValidSongs(fragment);
            default:
                // Types without a case fall back to an empty string, so callers get an empty
                // message rather than null.
                return "";
        } 
    }
    
    // CharSequence

    private static CharSequence getHelpMessageForEffectiveDuration()
    {
        // Each setting adds its own paragraph; with both on, a third paragraph on how they combine
        // follows, three extras in all.
        Settings settings = Settings.getInstance();
        SpannableStringBuilder builder;
        builder = getBuilder(R.string.help_property_effective_duration);
        if (settings.isShowIndividualDurations())
        {
            appendString(builder, R.string.help_property_effective_duration_individual);
        }
        if (settings.isShowRandomDurations())
        {
            appendString(builder, R.string.help_property_effective_duration_random);
        }
        // Reached in addition to the two paragraphs above, never instead of them.
        if (settings.isShowIndividualDurations() && settings.isShowRandomDurations())
        {
            appendString(builder, R.string.help_property_effective_duration_individual_random);
        }
        return builder;
    }

    private static CharSequence getHelpMessageForEffectiveTempo()
    {
        // Always two paragraphs: the effective tempo description followed by the adjustment note.
        SpannableStringBuilder ssb = getBuilder(R.string.help_property_effective_tempo);
        appendString(ssb, R.string.help_property_effective_tempo_adjustment);
        return ssb;
    }
    
    // String

    private static String getHelpMessageForPropertyValidSongs(ListFragment fragment)
    {
        // Plain String assembly: the base text, then a header plus one paragraph per criterion,
        // each joined by a blank line.
        String fullText;
        Context context = SharedApplication.getContext();
        fullText = context.getString(R.string.help_property_valid_songs);
        
        String criteriaHeader;
        String criteria = "";
        // Any fragment that is not a TemplateFragment is cast to StepFragment, so callers must
        // pass one of these two.
        boolean isTemplate = fragment instanceof TemplateFragment;
        if (isTemplate)
        {
        	Template template = ((TemplateFragment) fragment).getTemplate();
            criteriaHeader = context.getString(R.string.help_property_valid_songs_criteria_template);
            // A template lists duration only for Dance templates with Show individual durations
            // on; tempo only needs Show individual tempi.
            if (Settings.getInstance().isShowIndividualDurations() && template.getTemplateType() == TemplateType.Dance)
            {
            	// The duration is given in seconds and converted to display text before being
            	// placed in the format string for the device locale.
            	criteria += "\n\n" + String.format(Locale.getDefault(), context.getString(R.string.help_property_valid_songs_duration), DurationHelper.getDurationTextForSeconds(template.getApplicableDuration()));
            }
            if (Settings.getInstance().isShowIndividualTempi())
            {
            	criteria += "\n\n" + String.format(Locale.getDefault(), context.getString(R.string.help_property_valid_songs_tempo), TempoHelper.getTempoRangeIncludingTolerance(template));
            }
        }
        else
        {
            // For a step the checks use the step's session rather than the global settings alone.
            Step step = ((StepFragment) fragment).getStep();
            criteriaHeader = context.getString(R.string.help_property_valid_songs_criteria_step);
            if (step.getTemplateType() == TemplateType.Dance)
            {
                // With individual durations the step's applicable duration is shown, otherwise its
                // effective maximum, so a Dance step always gets a duration line.
                if (DurationHelper.isIndividualDurationsEnabled(step.getSession()))
                {
                    criteria += "\n\n" + String.format(Locale.getDefault(), context.getString(R.string.help_property_valid_songs_duration), DurationHelper.getDurationTextForSeconds(step.getApplicableDuration()));
                }
                else
                {
                    criteria += "\n\n" + String.format(Locale.getDefault(), context.getString(R.string.help_property_valid_songs_duration), DurationHelper.getDurationTextForSeconds(step.getEffectiveMaxDuration()));
                }
            }
            // Tempo is listed only when the step's session has individual tempi enabled; the range
            // includes the tolerance.
            if (TempoHelper.isIndividualTempiEnabled(step.getSession()))
            {
                criteria += "\n\n" + String.format(Locale.getDefault(), context.getString(R.string.help_property_valid_songs_tempo), TempoHelper.getTempoRangeIncludingTolerance(step));
            }
        }

        // The criteria header is only shown when there are criteria to list.
        if (!criteria.isEmpty())
        {
            // For example, a non-Dance step in a session without individual tempi adds nothing, so
            // only the base text is returned with no dangling header.
            fullText += "\n\n" + criteriaHeader + criteria;
        }

        return fullText;
    }

    private static String getAvailableMediaTypes(ListFragment fragment)
    {
        // English list of media type names, trimmed below by plain text replacement; each removed
        // entry takes its trailing comma and space with it.
        String namesTemplate = "\"Default\", \"Playlist\", \"Album\", \"Genre\", \"Song\", or \"Folder\"";
        String names;
        // Default is dropped when templates are hidden or the fragment is a template, so it
        // appears only for steps while templates are shown.
        if (!Settings.getInstance().isShowTemplates() || fragment instanceof TemplateFragment)
        {
            names = namesTemplate.replace("\"Default\", ", "");
        }
        else
        {
            names = namesTemplate;
        }

        // The lite version also drops Album and Song. For a template in the lite version this
        // gives "Playlist", "Genre", or "Folder".
        if (!SharedApplication.isFullVersion())
        {
            names = names.replace("\"Album\", ", "");
            names = names.replace("\"Song\", ", "");
        }
        
        return names;
    }

    /**
     * Picks the template or step wording by the fragment's class; the four element helpers below
     * use the same rule.
     */
    private static String getHelpMessageForElementDuration(ListFragment fragment)
    {
        String template;
        if (fragment instanceof TemplateFragment)
        {
            template = SharedApplication.getContext().getString(R.string.help_property_template_duration);
        }
        else
        {
            template = SharedApplication.getContext().getString(R.string.help_property_step_duration);
        }
        return template;
    }

    private static String getHelpMessageForElementFadeDuration(ListFragment fragment)
    {
        String template;
        if (fragment instanceof TemplateFragment)
        {
            template = SharedApplication.getContext().getString(R.string.help_property_template_fade);
        }
        else
        {
            template = SharedApplication.getContext().getString(R.string.help_property_step_fade);
        }
        return template;
    }

    private static String getHelpMessageForElementHeats(ListFragment fragment)
    {
        String template;
        if (fragment instanceof TemplateFragment)
        {
            template = SharedApplication.getContext().getString(R.string.help_property_template_heats);
        }
        else
        {
            template = SharedApplication.getContext().getString(R.string.help_property_step_heats);
        }
        return template;
    }

    private static String getHelpMessageForElementTempoAdjustment(ListFragment fragment)
    {
        String template;
        if (fragment instanceof TemplateFragment)
        {
            template = SharedApplication.getContext().getString(R.string.help_property_template_tempo_adjustment);
        }
        else
        {
            template = SharedApplication.getContext().getString(R.string.help_property_step_tempo_adjustment);
        }
        return template;
    }

    private static String getHelpMessageForMedia(ListFragment fragment)
    {
        Context context = SharedApplication.getContext();

        String template;
        // The names list is computed before choosing the wording, since both wordings take it as
        // their format argument.
        String names = getAvailableMediaTypes(fragment);

        if (fragment instanceof TemplateFragment)
        {
            template = context.getString(R.string.help_property_template_media);
        }
        else
        {
            template = context.getString(R.string.help_property_step_media);
        }

        // The chosen resource is used as a format pattern with the names filled into its
        // placeholder, using the device locale.
        return String.format(Locale.getDefault(), template, names);
    }

    private static String getHelpMessageForMediaType(ListFragment fragment)
    {
        Context context = SharedApplication.getContext();
        String template;
        if (fragment instanceof TemplateFragment)
        {
            template = context.getString(R.string.help_property_template_media_type);
        }
        else
        {
            template = context.getString(R.string.help_property_step_media_type);
        }

        // Same format pattern and names as the media help, but with the media type resources.
        String names = getAvailableMediaTypes(fragment);
        return String.format(Locale.getDefault(), template, names);
    }

    private static String getHelpMessageForAbbreviation(ListFragment fragment)
    {
        Context context = SharedApplication.getContext();

        String help;
        if (fragment instanceof TemplateFragment)
        {
            help = context.getString(R.string.help_property_template_abbreviation);
        }
        else
        {
            help = context.getString(R.string.help_property_step_abbreviation);
        }
        return help;
    }

    private static String getHelpMessageForName(ListFragment fragment)
    {
        Context context = SharedApplication.getContext();

        String help;
        if (fragment instanceof TemplateFragment)
        {
            help = context.getString(R.string.help_property_template_name);
        }
        else
        {
            help = context.getString(R.string.help_property_step_name);
        }
        return help;
    }

    private static String getHelpMessageForSessionDance()
    {
        Context context = SharedApplication.getContext();
        String text;

        text = context.getString(R.string.help_property_session_dance);
        // Session dance extras follow the global settings flags, while fade, interval and pause
        // below ask DurationHelper about the current session.
        if (Settings.getInstance().isShowIndividualDurations())
        {
            text += "\n\n" + context.getString(R.string.help_property_session_dance_individual);
        }
        if (Settings.getInstance().isShowRandomDurations())
        {
            text += "\n\n" + context.getString(R.string.help_property_session_dance_random);
        }
        return text;
    }

    private static String getHelpMessageForSessionFade()
    {
        Context context = SharedApplication.getContext();
        String text;

        text = context.getString(R.string.help_property_session_fade);
        // Each extra paragraph appears only when the current session has that duration mode
        // enabled, joined by a blank line as in the builder methods.
        if (DurationHelper.isIndividualDurationsEnabled(SharedApplication.getCurrentSession()))
        {
            text += "\n\n" + context.getString(R.string.help_property_session_fade_individual);
        }
        if (DurationHelper.isRandomDurationsEnabled(SharedApplication.getCurrentSession()))
        {
            text += "\n\n" + context.getString(R.string.help_property_session_fade_random);
        }
        return text;
    }

    private static String getHelpMessageForSessionInterval()
    {
        Context context = SharedApplication.getContext();
        String text;

        text = context.getString(R.string.help_property_session_interval);
        if (DurationHelper.isIndividualDurationsEnabled(SharedApplication.getCurrentSession()))
        {
            text += "\n\n" + context.getString(R.string.help_property_session_interval_individual);
        }
        if (DurationHelper.isRandomDurationsEnabled(SharedApplication.getCurrentSession()))
        {
            text += "\n\n" + context.getString(R.string.help_property_session_interval_random);
        }
        return text;
    }

    private static String getHelpMessageForSessionPause()
    {
        Context context = SharedApplication.getContext();
        String text;

        text = context.getString(R.string.help_property_session_pause);
        if (DurationHelper.isIndividualDurationsEnabled(SharedApplication.getCurrentSession()))
        {
            text += "\n\n" + context.getString(R.string.help_property_session_pause_individual);
        }
        if (DurationHelper.isRandomDurationsEnabled(SharedApplication.getCurrentSession()))
        {
            text += "\n\n" + context.getString(R.string.help_property_session_pause_random);
        }
        return text;
    }
}
