/*
 * Shows one training session as an editable list of grouped property rows, lets the user change
 * those values, and starts playback once every enabled step passes a check. getListItems builds
 * the rows from the session, the Settings visibility flags and the full-version flag. Clicking a
 * row opens a picker, a switch or a sub-fragment, and the picker answers in onPickerSelected. Each
 * edit is written to mSession, saved with a SessionAction, and then only the affected rows and the
 * toolbar are refreshed. The listener callbacks for settings, sessions, elements and templates
 * keep mSession and the rows in step with changes made elsewhere.
 */
package dk.velvatec.bct.shared.fragments;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.PropertyType;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.enums.TemplateMode;
import dk.velvatec.bct.shared.helpers.DurationHelper;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.helpers.PickerHelper;
import dk.velvatec.bct.shared.helpers.SequenceHelper;
import dk.velvatec.bct.shared.helpers.SessionHelper;
import dk.velvatec.bct.shared.helpers.TempoHelper;
import dk.velvatec.bct.shared.interfaces.ElementChangedListener;
import dk.velvatec.bct.shared.interfaces.SessionChangedListener;
import dk.velvatec.bct.shared.interfaces.SettingsChangedListener;
import dk.velvatec.bct.shared.interfaces.TemplateSelectedListener;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.Header;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Property;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Step;
import dk.velvatec.bct.shared.model.Template;
import dk.velvatec.bct.shared.views.AlertDialog;

import java.util.ArrayList;

/**
 * Acts as the listener for global settings changes, session events, element edits and the
 * heat-pause template picker, and passes itself to PickerHelper dialogs as their callback.
 */
public class SessionFragment
extends ListFragment
implements SettingsChangedListener, SessionChangedListener, ElementChangedListener, TemplateSelectedListener
{
    /**
     * The session being shown, loaded by id in onCreate. Session events can replace it with
     * another instance, or with a different session such as a copy. Code after onCreate reads it
     * without a null check.
     */
    private Session mSession;

    /**
     * Puts only the session id into the arguments, never the object. onCreate reloads the session
     * through Session.getById, so both paths share the "SessionId" key.
     */
    public static SessionFragment newInstance(final Session session)
    {
        SessionFragment sessionFragment = new SessionFragment();
        Bundle args = new Bundle();
        args.putLong("SessionId", session.getId());
        sessionFragment.setArguments(args);
        return sessionFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Saved state comes before the arguments because mSession may have been swapped in
        // sessionChanged (for example after Copied). The saved id then points at the current
        // session rather than the one the fragment was created with.
        if (savedInstanceState != null)
        {
            mSession = Session.getById(savedInstanceState.getLong("SessionId"));
        }
        else if (getArguments() != null)
        {
            mSession = Session.getById(getArguments().getLong("SessionId"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Saves the id of the current mSession, not the original argument, so a recreated fragment
        // reopens whatever session was last adopted.
        outState.putLong("SessionId", mSession.getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackPressed()
    {
        // Back is always consumed here: the fragment asks the shared activity to pop it and
        // reports the event as handled.
        getSharedActivity().popFragment(this);
        return true;
    }

    @Override
    protected int getLayout()
    {
        return R.layout.session_fragment;
    }

    @Override
    public String getToolbarTitle()
    {
        // The title comes from the session and reflects its unsaved-change state, which is why
        // most edits below end with updateToolbar.
        return mSession.getSessionNameWithSessionChanged();
    }

    @Override
    public Menu getToolbarMenu(Toolbar toolbar)
    {
        // The full version inflates the session menu and other builds inflate the default menu.
        // The enabled flags below are then set by resource id from SessionHelper checks. Only save
        // and restore depend on mSession; the copy, delete and rename checks take no session.
        toolbar.inflateMenu(SharedApplication.isFullVersion() ? R.menu.menu_session : R.menu.menu_default);
        Menu menu = toolbar.getMenu();
        SharedApplication.setMenuItemEnabled(menu, R.id.menu_save, SessionHelper.canSaveSession(mSession));
        SharedApplication.setMenuItemEnabled(menu, R.id.menu_restore, SessionHelper.canRestoreSession(mSession));
        SharedApplication.setMenuItemEnabled(menu, R.id.menu_copy, SessionHelper.canCopySession());
        SharedApplication.setMenuItemEnabled(menu, R.id.menu_delete, SessionHelper.canDeleteSession());
        SharedApplication.setMenuItemEnabled(menu, R.id.menu_rename, SessionHelper.canRenameSession());
        return super.getToolbarMenu(toolbar);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // Each session menu action only opens a SessionHelper dialog for mSession. The fragment
        // refreshes later in sessionChanged, where Renamed, Saved, Copied, Restored and Deleted
        // are handled. Unknown items fall through to the base class.
        if (menuItem.getItemId() == R.id.menu_delete)
        {
            SessionHelper.showDeleteSessionDialog(mSession);
            return true;
        }
        if (menuItem.getItemId() == R.id.menu_rename)
        {
            SessionHelper.showRenameSessionDialog(mSession);
            return true;
        }
        if (menuItem.getItemId() == R.id.menu_restore)
        {
            SessionHelper.showRestoreSessionDialog(mSession);
            return true;
        }
        if (menuItem.getItemId() == R.id.menu_save)
        {
            SessionHelper.showSaveSessionDialog(mSession);
            return true;
        }
        if (menuItem.getItemId() == R.id.menu_copy)
        {
            SessionHelper.showCopySessionDialog(mSession);
            return true;
        }
        return super.onMenuItemClick(menuItem);
    }

    @Override
    public String getHelpTitle()
    {
        return mSession.getSessionName();
    }

    @Override
    public CharSequence getHelpMessage()
    {
        return HelpHelper.getHelpMessageForSession(mSession);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, parent, savedInstanceState);

        // The base class may return no view. When it does, the start button is not wired.
        // Otherwise its click goes through startSession, so validation always runs before
        // playback.
        if (view != null)
        {
            FloatingActionButton fabButton = (FloatingActionButton) view.findViewById(R.id.start_session);
            fabButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    startSession();
                }
            });
        }
        return view;
    }

    /**
     * Checks whether the session can be played and shows the first problem found in an alert. It
     * returns true only if there is at least one enabled step and every enabled step passes both
     * checks. Steps are checked in list order, and the loop stops at the first failure, so only
     * one dialog is shown.
     */
    private boolean handleStartSession()
    {
        ArrayList<Step> enabledSteps = mSession.getEnabledSteps();

        if (enabledSteps == null || enabledSteps.size() == 0)
        {
            new AlertDialog(R.string.unable_to_start_session, R.string.there_are_no_enabled_steps).show();
            return false;
        }
        for (Step step : enabledSteps)
        {
            // The song check comes before the duration check. A step that has no valid songs and
            // also a zero duration reports the songs message.
            if (MediaHelper.hasNoValidSongs(step))
            {
                new AlertDialog(R.string.unable_to_start_session, R.string.one_or_more_steps_have_no_valid_songs).show();
                return false;
            }
            // The message depends on whether the step's duration range is fixed. Min 0 and max 0
            // gives the "duration zero" message. Min 0 and max 30 means the effective duration can
            // still fall to zero, which gives the "effective duration zero" message.
            if (step.getEffectiveMinDuration() <= 0)
            {
                if (step.getEffectiveMinDuration() == step.getEffectiveMaxDuration())
                {
                    new AlertDialog(R.string.unable_to_start_session, R.string.one_or_more_steps_have_duration_zero)
                            .show();
                }
                else
                {
                    new AlertDialog(R.string.unable_to_start_session,
                            R.string.one_or_more_steps_have_effective_duration_zero).show();
                }
                return false;
            }
        }

        return true;
    }

    /**
     * The public entry for starting playback. The player is pushed as a dialog fragment only after
     * handleStartSession succeeds.
     */
    public void startSession()
    {
        if (handleStartSession())
        {
            getSharedActivity().pushDialogFragment(PlayerFragment.newInstance(mSession));
        }
    }

    /**
     * Builds the whole row list. Headers 1 to 8 mark the groups: sequence, heats, durations and
     * tempo, followed by four headers with no property rows. Optional rows depend on the Settings
     * flags and on isFullVersion. For example, a build that is not the full version with every
     * Settings flag off yields 10 items: Header 1, Sequence, Header 3, Dance, Pause, Fade and
     * Headers 5 to 8.
     */
    @Override
    protected ArrayList<ListItem> getListItems()
    {
        ArrayList<ListItem> items = new ArrayList<>();
        Settings settings = Settings.getInstance();
        items.add(new Header(1));
        items.add(new Property(PropertyType.Sequence, SequenceHelper.getSequenceText(mSession)));
        if (settings.isShowSequenceRepetitions())
        {
            items.add(new Property(PropertyType.SequenceRepetitions, mSession.getSequenceRepetitions()));
        }
        if (SharedApplication.isFullVersion())
        {
            items.add(new Property(PropertyType.ShuffleSequence, mSession.isShuffleSequence()));
        }
        // The whole heats group, header included, exists only when heats are shown. The
        // individual-heats switch additionally needs its own setting.
        if (settings.isShowHeats())
        {
            items.add(new Header(2));
            items.add(new Property(PropertyType.SessionHeats, SequenceHelper.getHeatsText(mSession)));
            items.add(new Property(PropertyType.HeatPause, mSession.getHeatPause().getTemplateName()));
            if (settings.isShowIndividualHeats())
            {
                items.add(new Property(PropertyType.IndividualHeats, mSession.isIndividualHeats()));
            }
        }
        items.add(new Header(3));
        items.add(new Property(PropertyType.SessionDance, DurationHelper.getDanceDurationText(mSession)));
        items.add(new Property(PropertyType.SessionPause, DurationHelper.getPauseDurationText(mSession)));
        if (SharedApplication.isFullVersion())
        {
            items.add(new Property(PropertyType.SessionInterval, DurationHelper.getIntervalDurationText(mSession)));
        }
        items.add(new Property(PropertyType.SessionFade, DurationHelper.getFadeDurationText(mSession)));
        if (settings.isShowIndividualDurations())
        {
            items.add(new Property(PropertyType.IndividualDurations, mSession.isIndividualDurations()));
        }
        if (settings.isShowRandomDurations())
        {
            items.add(new Property(PropertyType.RandomDurations, mSession.isRandomDurations()));
        }
        // The tempo group appears only in the full version, and its individual-tempi switch also
        // needs the matching setting.
        if (SharedApplication.isFullVersion())
        {
            items.add(new Header(4));
            items.add(
                    new Property(PropertyType.SessionTempoAdjustment, TempoHelper.getTempoAdjustmentText(mSession)));
            if (settings.isShowIndividualTempi())
            {
                items.add(new Property(PropertyType.IndividualTempi, mSession.isIndividualTempi()));
            }
        }
        items.add(new Header(5));
        items.add(new Header(6));
        items.add(new Header(7));
        items.add(new Header(8));

        return items;
    }

    /**
     * Property rows start the matching editor. Sequence and HeatPause push a sub-fragment, and the
     * numeric rows open a picker with this fragment as callback. Switch rows are handled in
     * onSwitchToggled instead.
     */
    @Override
    public void onListItemClick(final ListItem listItem)
    {
        super.onListItemClick(listItem);

        if (listItem instanceof Property)
        {
            Property property = (Property) listItem;
            switch (property.getPropertyType())
            {
                case Sequence:
                    getSharedActivity().pushFragment(this, SequenceFragment.newInstance(mSession));
                    break;
                case SequenceRepetitions:
                    PickerHelper.showPickerDialog(property,
                            SharedApplication.getContext().getString(R.string.sequence_repetitions),
                            mSession.getSequenceRepetitions(), this);
                    break;
                case SessionHeats:
                    // When SequenceHelper reports individual heats as enabled, clicking the heats
                    // row opens no picker. Only the base class handling runs.
                    if (!SequenceHelper.isIndividualHeatsEnabled(mSession))
                    {
                        PickerHelper.showPickerDialog(property,
                                SharedApplication.getContext().getString(R.string.heats), mSession.getHeats(), this);
                    }
                    break;
                case HeatPause:
                    getSharedActivity().pushFragment(this, StepFragment.newInstance(mSession.getHeatPause()));
                    break;
                case SessionDance:
                    // With individual durations enabled, the picker edits the session-wide offset
                    // instead of the absolute duration. For example, offset 10 and duration 60
                    // start the picker at 10. The variance goes in as the random span.
                    int danceDuration = DurationHelper.isIndividualDurationsEnabled(mSession)
                            ? mSession.getDanceDurationOffset() : mSession.getDanceDuration();
                    int danceDurationRandomSpan = mSession.getDanceDurationVariance();
                    PickerHelper.showPickerDialog(property,
                            SharedApplication.getContext().getString(R.string.dance_duration), danceDuration,
                            danceDurationRandomSpan, this);
                    break;
                case SessionPause:
                    int pauseDuration = DurationHelper.isIndividualDurationsEnabled(mSession)
                            ? mSession.getPauseDurationOffset() : mSession.getPauseDuration();
                    int pauseDurationRandomSpan = mSession.getPauseDurationVariance();
                    PickerHelper.showPickerDialog(property,
                            SharedApplication.getContext().getString(R.string.pause_duration), pauseDuration,
                            pauseDurationRandomSpan, this);
                    break;
                case SessionInterval:
                    // Interval and fade pickers receive no random span, matching onPickerSelected,
                    // which stores no variance for them.
                    int intervalDuration = DurationHelper.isIndividualDurationsEnabled(mSession)
                            ? mSession.getIntervalDurationOffset() : mSession.getIntervalDuration();
                    PickerHelper.showPickerDialog(property,
                            SharedApplication.getContext().getString(R.string.interval_duration), intervalDuration,
                            this);
                    break;
                case SessionFade:
                    int fadeDuration = DurationHelper.isIndividualDurationsEnabled(mSession)
                            ? mSession.getFadeDurationOffset() : mSession.getFadeDuration();
                    PickerHelper.showPickerDialog(property,
                            SharedApplication.getContext().getString(R.string.fade_duration), fadeDuration, this);
                    break;
                case SessionTempoAdjustment:
                    PickerHelper.showPickerDialog(property,
                            SharedApplication.getContext().getString(R.string.tempo_adjustment),
                            mSession.getTempoAdjustment(), this);
                    break;
            }
        }
    }

    /**
     * Rebuilds the heats row text, which changes when individual heats is toggled. A new Property
     * of the same type carries the new value to refreshListItem.
     */
    private void updateHeats()
    {
        mListAdapter.refreshListItem(new Property(PropertyType.SessionHeats, SequenceHelper.getHeatsText(mSession)));
    }

    /**
     * Rebuilds all four duration rows, because their text depends on the individual- and
     * random-duration switches.
     */
    private void updateDurations()
    {
        mListAdapter
                .refreshListItem(new Property(PropertyType.SessionDance, DurationHelper.getDanceDurationText(mSession)));
        mListAdapter.refreshListItem(new Property(PropertyType.SessionPause, DurationHelper.getPauseDurationText(mSession)));
        mListAdapter.refreshListItem(new Property(PropertyType.SessionInterval, DurationHelper.getIntervalDurationText(mSession)));
        mListAdapter.refreshListItem(new Property(PropertyType.SessionFade, DurationHelper.getFadeDurationText(mSession)));
    }

    /**
     * Each switch follows the same order: set the flag on mSession, save with the matching
     * SessionAction, refresh any rows whose text depends on the flag, then update the toolbar
     * title. The two boolean arguments to save differ per action and are passed as they are.
     */
    @Override
    public void onSwitchToggled(final ListItem listItem, final boolean value)
    {
        if (listItem instanceof Property)
        {
            Property property = (Property) listItem;
            switch (property.getPropertyType())
            {
                case IndividualHeats:
                    mSession.setIndividualHeats(value);
                    mSession.save(SessionAction.IndividualHeatsChanged, false, true);
                    // The heats text depends on the individual-heats flag, so the row is rebuilt
                    // after saving.
                    updateHeats();
                    updateToolbar();
                    break;
                case IndividualDurations:
                    mSession.setIndividualDurations(value);
                    mSession.save(SessionAction.IndividualDurationsChanged, true, true);
                    updateDurations();
                    updateToolbar();
                    break;
                case RandomDurations:
                    mSession.setRandomDurations(value);
                    mSession.save(SessionAction.RandomDurationsChanged, true, true);
                    updateDurations();
                    updateToolbar();
                    break;
                case IndividualTempi:
                    mSession.setIndividualTempi(value);
                    mSession.save(SessionAction.IndividualTempiChanged, true, true);
                    // Individual tempi changes only the toolbar. The tempo adjustment row is not
                    // rebuilt here.
                    updateToolbar();
                    break;
                case ShuffleSequence:
                    mSession.setShuffleSequence(value);
                    mSession.save(SessionAction.ShuffleSequenceChanged, false, true);
                    updateToolbar();
                    break;
            }
        }
    }

    /**
     * Receives the picked value from the dialogs opened in onListItemClick. For durations, the
     * value goes to the offset when individual durations are enabled and to the absolute duration
     * otherwise. For example, picking 30 with individual durations on sets the dance offset to 30
     * and leaves the dance duration unchanged. Every case saves before the row and toolbar refresh
     * at the end.
     */
    @Override
    public void onPickerSelected(final Property property, final int value, final int randomSpan)
    {
        switch (property.getPropertyType())
        {
            case SequenceRepetitions:
                mSession.setSequenceRepetitions(value);
                mSession.save(SessionAction.SequenceRepetitionsChanged, false, true);
                // Repetitions and heats store the raw number on the row. The duration and tempo
                // cases below store formatted text from the helpers instead.
                property.setValue(value);
                break;
            case SessionHeats:
                mSession.setHeats(value);
                mSession.save(SessionAction.HeatsChanged, false, true);
                property.setValue(value);
                break;
            case SessionDance:
                if (DurationHelper.isIndividualDurationsEnabled(mSession))
                {
                    mSession.setDanceDurationOffset(value);
                }
                else
                {
                    mSession.setDanceDuration(value);
                }
                // The random span is stored only while random durations are enabled. Otherwise it
                // is ignored and the existing variance is kept.
                if (DurationHelper.isRandomDurationsEnabled(mSession))
                {
                    mSession.setDanceDurationVariance(randomSpan);
                }
                mSession.save(SessionAction.DanceDurationChanged, true, true);
                property.setValue(DurationHelper.getDanceDurationText(mSession));
                break;
            case SessionPause:
                if (DurationHelper.isIndividualDurationsEnabled(mSession))
                {
                    mSession.setPauseDurationOffset(value);
                }
                else
                {
                    mSession.setPauseDuration(value);
                }
                if (DurationHelper.isRandomDurationsEnabled(mSession))
                {
                    mSession.setPauseDurationVariance(randomSpan);
                }
                mSession.save(SessionAction.PauseDurationChanged, true, true);
                property.setValue(DurationHelper.getPauseDurationText(mSession));
                break;
            case SessionInterval:
                if (DurationHelper.isIndividualDurationsEnabled(mSession))
                {
                    mSession.setIntervalDurationOffset(value);
                }
                else
                {
                    mSession.setIntervalDuration(value);
                }
                // Interval and fade have no variance, so randomSpan is not used for them.
                mSession.save(SessionAction.IntervalDurationChanged, true, true);
                property.setValue(DurationHelper.getIntervalDurationText(mSession));
                break;
            case SessionFade:
                if (DurationHelper.isIndividualDurationsEnabled(mSession))
                {
                    mSession.setFadeDurationOffset(value);
                }
                else
                {
                    mSession.setFadeDuration(value);
                }
                mSession.save(SessionAction.FadeDurationChanged, false, true);
                property.setValue(DurationHelper.getFadeDurationText(mSession));
                break;
            case SessionTempoAdjustment:
                mSession.setTempoAdjustment(value);
                mSession.save(SessionAction.TempoAdjustmentChanged, true, true);
                property.setValue(TempoHelper.getTempoAdjustmentText(mSession));
                break;
        }
        // Runs after the switch for every property type, including types the switch did not
        // change, so the row is refreshed with whatever value it now holds.
        mListAdapter.refreshListItem(property);
        updateToolbar();
    }

    /**
     * These settings add or remove rows, so the entire list is rebuilt from getListItems rather
     * than refreshing single rows. Other settings actions leave the list alone.
     */
    @Override
    public void settingsChanged(final SettingsAction action)
    {
        switch (action)
        {
            case ShowSequenceRepetitionsChanged:
            case ShowHeatsChanged:
            case ShowIndividualHeatsChanged:
            case ShowIndividualDurationsChanged:
            case ShowRandomDurationsChanged:
            case ShowIndividualTempiChanged:
            case ShowTempoTolerancesChanged:
                mListAdapter.setListItems(getListItems());
                break;
        }
    }

    /**
     * Renamed, Saved, Copied and Restored adopt the session sent with the event, even when its id
     * differs, and rebuild the list because any row may change. Sequence and step events only
     * refresh the sequence row, and only when the ids match. Deleted pops this fragment.
     */
    @Override
    public void sessionChanged(final SessionAction sessionAction, final Session session)
    {
        switch (sessionAction)
        {
            case Renamed:
            case Saved:
            case Copied:
            case Restored:
                mSession = session;
                mListAdapter.setListItems(getListItems());
                updateToolbar();
                break;
            case SequenceChanged:
            case StepToggled:
                if (session.getId() == mSession.getId())
                {
                    mSession = session;
                    mListAdapter.refreshListItem(new Property(PropertyType.Sequence, SequenceHelper.getSequenceText(mSession)));
                    updateToolbar();
                }
                break;
            case Deleted:
                getSharedActivity().popFragment(this);
                break;
        }
    }

    /**
     * Lets SessionHelper mark mSession as changed because of the edited element, then refreshes
     * the title, which shows that state.
     */
    private void updateSessionAfterElementChanged(Element element)
    {
        SessionHelper.updateSessionChanged(mSession, element);
        updateToolbar();
    }

    /**
     * Most element edits only mark the session as changed. NameChanged also renames the heat-pause
     * row when the element belongs to that row's template. AbbreviationChanged rebuilds the
     * sequence text. Added and Deleted count only for Steps whose session id matches mSession.
     */
    @Override
    public void elementChanged(final ElementAction action, final Element element)
    {
        switch (action)
        {
            case Renamed:
            case DurationChanged:
            case MediaTypeChanged:
            case MediaChanged:
            case TempoChanged:
            case TempoToleranceChanged:
                updateSessionAfterElementChanged(element);
                break;
            case NameChanged:
                if (element.getTemplateId() == mSession.getHeatPause().getTemplateId())
                {
                    mListAdapter.refreshListItem(new Property(PropertyType.HeatPause, element.getApplicableName()));
                }
                updateSessionAfterElementChanged(element);
                break;

            // Sequence
            case AbbreviationChanged:
                mListAdapter.refreshListItem(new Property(PropertyType.Sequence, SequenceHelper.getSequenceText(mSession)));
                updateSessionAfterElementChanged(element);
                break;

            // Sequence
            case Added:
            case Deleted:
                // Element additions and deletions from other sessions, or of non-Step elements,
                // are ignored entirely.
                if (element instanceof Step && ((Step) element).getSessionId() == mSession.getId())
                {
                    mListAdapter
                            .refreshListItem(new Property(PropertyType.Sequence, SequenceHelper.getSequenceText(mSession)));
                    updateSessionAfterElementChanged(element);
                }
                break;
        }
    }

    /**
     * Called by the TemplateListFragment opened from the action-mode switch item. It stores the
     * chosen template as the heat pause, saves, and refreshes that row's name.
     */
    @Override
    public void onTemplateSelected(final Template template)
    {
        mSession.setHeatPause(template);
        mSession.save(SessionAction.HeatPauseChanged, false, true);
        mListAdapter.refreshListItem(new Property(PropertyType.HeatPause, mSession.getHeatPause().getTemplateName()));
    }

    @Override
    public boolean onCreateActionModeMenu(final MenuInflater menuInflater, final Menu menu, final ListItem listItem)
    {
        menuInflater.inflate(R.menu.menu_session_action, menu);
        // The switch action is offered only when the long-pressed row is the HeatPause property.
        // Every other row gets the menu without it.
        SharedApplication.setMenuItemVisible(menu, R.id.menu_switch, (listItem instanceof Property) &&
                ((Property) listItem).getPropertyType() == PropertyType.HeatPause);
        return super.onCreateActionModeMenu(menuInflater, menu, listItem);
    }

    @Override
    public boolean onActionModeItemClicked(final ActionMode actionMode, final MenuItem menuItem,
            final ListItem listItem)
    {
        // Opens the template list in heat-pause picking mode with this fragment as its selection
        // listener, so the choice comes back through onTemplateSelected. Other action items go to
        // the base class.
        if (menuItem.getItemId() == R.id.menu_switch)
        {
            TemplateListFragment fragment = TemplateListFragment.newInstance(TemplateMode.PickAsHeatPauseStep);
            fragment.setTemplateSelectedListener(this);
            getSharedActivity().pushDialogFragment(fragment);
            return true;
        }

        return super.onActionModeItemClicked(actionMode, menuItem, listItem);
    }
}
