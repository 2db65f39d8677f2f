/*
 * Shows one sequence step as an editable list of properties and keeps that list in line with edits
 * made here and elsewhere. onCreate loads the step by id from saved state or arguments, and
 * getListItems builds section headers and property rows; which rows appear depends on session
 * flags, settings and whether the app is the full version. A click on a property opens a picker,
 * an edit dialog, a media chooser or another fragment, and picker results return through
 * onPickerSelected, which writes the value to the step and refreshes the affected rows. Change
 * callbacks for the step, its template, the session and the settings either refresh single rows or
 * rebuild the whole list.
 */
package dk.velvatec.bct.shared.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.enums.PropertyType;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.helpers.DurationHelper;
import dk.velvatec.bct.shared.helpers.ElementHelper;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.helpers.PickerHelper;
import dk.velvatec.bct.shared.helpers.SequenceHelper;
import dk.velvatec.bct.shared.helpers.TempoHelper;
import dk.velvatec.bct.shared.interfaces.ElementChangedListener;
import dk.velvatec.bct.shared.interfaces.MediaSelectedListener;
import dk.velvatec.bct.shared.interfaces.SessionChangedListener;
import dk.velvatec.bct.shared.interfaces.SettingsChangedListener;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.Header;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Media;
import dk.velvatec.bct.shared.model.Property;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Step;
import dk.velvatec.bct.shared.model.Template;
import dk.velvatec.bct.shared.views.AlertDialog;

import java.util.ArrayList;

/**
 * Registers itself as the listener for pickers and the media chooser, and receives element,
 * session and settings change events, so every edit path ends in one of the callback methods
 * below.
 */
public class StepFragment extends ListFragment implements SettingsChangedListener, SessionChangedListener, ElementChangedListener, MediaSelectedListener {
    /**
     * Stays null when onCreate finds no saved state and no arguments; getListItems, elementChanged
     * and getToolbarTitle check for null before reading it.
     */
    private Step mStep;

    /**
     * Only the step id goes into the arguments, so the step is looked up again with Step.getById
     * each time the fragment is created or recreated, rather than the passed object being kept.
     */
    public static StepFragment newInstance(Step step) {
        StepFragment fragment = new StepFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("StepId", step.getId());
        fragment.setArguments(bundle);
        return fragment;
    }

    public Step getStep() {
        return mStep;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is checked before the arguments, and both use the same "StepId" key that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            mStep = Step.getById(savedInstanceState.getLong("StepId"));
        } else if (getArguments() != null) {
            mStep = Step.getById(getArguments().getLong("StepId"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the id under the key onCreate reads back, so a recreated fragment reloads the
        // same step.
        outState.putLong("StepId", mStep.getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed here: the fragment removes itself and returns true.
        getSharedActivity().popFragment(this);
        return true;
    }

    @Override
    protected ArrayList<ListItem> getListItems() {
        ArrayList<ListItem> listItems = new ArrayList<>();
        if (mStep != null) {
            listItems.add(new Header(1));
            listItems.add(new Property(PropertyType.StepType, mStep.getTemplateType().getText()));
            listItems.add(new Property(PropertyType.Name, mStep.getApplicableName(), mStep.getName()));
            listItems.add(new Property(PropertyType.Abbreviation, mStep.getApplicableAbbreviation(), mStep.getAbbreviation()));
            // The heats section, including its header, exists only when the session enables
            // individual heats.
            if (SequenceHelper.isIndividualHeatsEnabled(mStep.getSession())) {
                listItems.add(new Header(2));
                listItems.add(new Property(PropertyType.ElementHeats, mStep.getApplicableHeats(), mStep.getHeats()));
            }
            listItems.add(new Header(3));
            listItems.add(new Property(PropertyType.MediaType, mStep.getApplicableMediaType().getText(), mStep.getMediaType().getInt()));
            listItems.add(new Property(PropertyType.Media, MediaHelper.getApplicableMediaText(mStep), mStep.getMedia()));
            listItems.add(new Property(PropertyType.ValidSongs, MediaHelper.getValidSongsText(mStep)));
            listItems.add(new Header(4));
            // Header 4 is always added, but the duration and fade rows under it only appear with
            // individual durations; the effective duration row is always present.
            if (DurationHelper.isIndividualDurationsEnabled(mStep.getSession())) {
                // The row's property type comes from the step's template type rather than being
                // fixed, and its text formats the applicable duration in seconds while the raw
                // value is the step's own duration.
                listItems.add(new Property(mStep.getTemplateType().getDurationPropertyType(), DurationHelper.getDurationTextForSeconds(mStep.getApplicableDuration()), mStep.getDuration()));
                listItems.add(new Property(PropertyType.ElementFade, DurationHelper.getDurationTextForSeconds(mStep.getApplicableFadeDuration()), mStep.getFadeDuration()));
            }
            listItems.add(new Property(PropertyType.EffectiveDuration, DurationHelper.getDurationInformationText("", mStep)));
            listItems.add(new Header(5));
            if (TempoHelper.isIndividualTempiEnabled(mStep.getSession())) {
                listItems.add(new Property(PropertyType.Tempo, TempoHelper.getTempoText(mStep, true), mStep.getMinTempo(), mStep.getMaxTempo()));
                // The tolerance row needs both individual tempi in the session and the global
                // setting to show tolerances.
                if (Settings.getInstance().isShowTempoTolerances()) {
                    listItems.add(new Property(PropertyType.TempoTolerance, TempoHelper.getApplicableTempoToleranceText(mStep), mStep.getTempoTolerance()));
                }
            }
            // These two rows depend only on the full version, not on individual tempi, so header 5
            // can be followed by nothing in the non-full version.
            if (SharedApplication.isFullVersion()) {
                listItems.add(new Property(PropertyType.ElementTempoAdjustment, TempoHelper.getApplicableTempoAdjustmentText(mStep), mStep.getTempoAdjustment()));
                listItems.add(new Property(PropertyType.EffectiveTempo, TempoHelper.getEffectiveTempoText(mStep)));
            }
        }
        return listItems;
    }

    @Override
    public void onListItemClick(ListItem listItem) {
        super.onListItemClick(listItem);
        if (listItem instanceof Property) {
            Property property = (Property) listItem;
            switch (property.getPropertyType()) {
                case Name:
                    ElementHelper.showEditNameDialog(mStep, mListAdapter, property);
                    break;
                case Abbreviation:
                    ElementHelper.showEditAbbreviationDialog(mStep, mListAdapter, property);
                    break;
                case ElementHeats:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.heats), mStep.getHeats(), this, true);
                    break;
                case MediaType:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.media_type), mStep.getMediaType().getInt(), this, true);
                    break;
                case Media:
                    // The chooser is filtered by the applicable media type, and its result arrives
                    // in onMediaSelected because this fragment registers itself as listener.
                    MediaFragment mediaFragment = MediaFragment.newInstance(mStep.getApplicableMediaType());
                    mediaFragment.setMediaSelectedListener(this);
                    getSharedActivity().pushDialogFragment(mediaFragment);
                    break;
                case ValidSongs:
                    getSharedActivity().pushFragment(this, ValidSongsFragment.newInstance(mStep));
                    break;
                case ElementDance:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.dance_duration), mStep.getDuration(), this, true);
                    break;
                case ElementInterval:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.interval_duration), mStep.getDuration(), this, true);
                    break;
                case ElementPause:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.pause_duration), mStep.getDuration(), this, true);
                    break;
                case ElementFade:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.fade_duration), mStep.getFadeDuration(), this, true);
                    break;
                case EffectiveDuration:
                    // Effective values are not edited; they open a dialog explaining how the
                    // figure was computed.
                    new AlertDialog(SharedApplication.getContext().getString(R.string.effective_duration), DurationHelper.getDurationCalculationString(mStep)).show();
                    break;
                case Tempo:
                    // The tempo range is the only two-value picker; its minimum and maximum return
                    // as value and value2.
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.tempo_range), mStep.getMinTempo(), mStep.getMaxTempo(), this, true);
                    break;
                case TempoTolerance:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.tempo_tolerance), mStep.getTempoTolerance(), this, true);
                    break;
                case ElementTempoAdjustment:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.tempo_adjustment), mStep.getTempoAdjustment(), this, true);
                    break;
                case EffectiveTempo:
                    new AlertDialog(SharedApplication.getContext().getString(R.string.effective_tempo), TempoHelper.getTempoCalculationString(mStep)).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPickerSelected(Property property, int value, int value2) {
        switch (property.getPropertyType()) {
            case ElementHeats:
                mStep.setHeats(value);
                property.setValue(mStep.getApplicableHeats(), value);
                break;
            case MediaType:
                // Nothing changes when the same media type is picked again. On a real change the
                // Media row is rebuilt too, since its text comes from the step's media type.
                if (MediaType.fromInt(value) != mStep.getMediaType()) {
                    mStep.setMediaType(MediaType.fromInt(value), true);
                    property.setValue(mStep.getApplicableMediaType().getText(), value);
                    mListAdapter.refreshListItem(new Property(PropertyType.Media, MediaHelper.getApplicableMediaText(mStep), mStep.getMedia()));
                }
                break;
            case ElementDance:
            case ElementInterval:
            case ElementPause:
                // Dance, interval and pause rows all store into the single duration field, and the
                // effective duration row is refreshed because it is computed from it.
                mStep.setDuration(value);
                property.setValue(DurationHelper.getDurationTextForSeconds(mStep.getApplicableDuration()), value);
                mListAdapter.refreshListItem(new Property(PropertyType.EffectiveDuration, DurationHelper.getDurationInformationText("", mStep)));
                break;
            case ElementFade:
                mStep.setFadeDuration(value);
                property.setValue(DurationHelper.getDurationTextForSeconds(mStep.getApplicableFadeDuration()), value);
                break;
            case Tempo:
                // Both bounds are set before the save with TempoChanged; this is the only case
                // here that calls save directly.
                mStep.setMinTempo(value);
                mStep.setMaxTempo(value2);
                mStep.save(ElementAction.TempoChanged, true);
                property.setValue(TempoHelper.getTempoText(mStep, true), value, value2);
                mListAdapter.refreshListItem(new Property(PropertyType.EffectiveTempo, TempoHelper.getTempoAdjustedText(mStep, true)));
                break;
            case TempoTolerance:
                mStep.setTempoTolerance(value);
                property.setValue(TempoHelper.getApplicableTempoToleranceText(mStep), value);
                break;
            case ElementTempoAdjustment:
                mStep.setTempoAdjustment(value);
                property.setValue(TempoHelper.getApplicableTempoAdjustmentText(mStep), value);
                mListAdapter.refreshListItem(new Property(PropertyType.EffectiveTempo, TempoHelper.getEffectiveTempoText(mStep)));
                break;
            default:
                break;
        }
        mListAdapter.refreshListItem(property);
    }

    @Override
    public void elementChanged(ElementAction action, Element element) {
        // Events arriving before a step was loaded are ignored.
        if (mStep == null) {
            return;
        }
        // An event for this step replaces mStep with the incoming element, so later reads use that
        // object. Name and abbreviation changes update their row in place and the toolbar, then
        // return. ValidSongsCalculated and Deleted continue to the ValidSongs refresh after the
        // switch, and all other actions return without change.
        if (element instanceof Step && element.getId() == mStep.getId()) {
            mStep = (Step) element;
            switch (action) {
                case Deleted:
                    getSharedActivity().popFragment(this);
                    break;
                case AbbreviationChanged:
                    // The row is located by the list position recorded for the property type's int
                    // value, then edited and refreshed.
                    Property abbreviationProperty = (Property) mListAdapter.getItemAtPosition(mListAdapter.getListItemPosition(PropertyType.Abbreviation.getInt()));
                    abbreviationProperty.setValue(mStep.getApplicableAbbreviation(), mStep.getAbbreviation());
                    mListAdapter.refreshListItem(abbreviationProperty);
                    updateToolbar();
                    return;
                case NameChanged:
                    Property nameProperty = (Property) mListAdapter.getItemAtPosition(mListAdapter.getListItemPosition(PropertyType.Name.getInt()));
                    nameProperty.setValue(mStep.getApplicableName(), mStep.getName());
                    mListAdapter.refreshListItem(nameProperty);
                    updateToolbar();
                    return;
                case ValidSongsCalculated:
                    break;
                default:
                    return;
            }
            mListAdapter.refreshListItem(new Property(PropertyType.ValidSongs, MediaHelper.getValidSongsText(element)));
        } else if (element instanceof Template && element.getId() == mStep.getTemplate().getId()) {
            // Template changes that require the whole list to be rebuilt
            switch (action) {
                // Any of these template changes can alter several displayed texts at once, so the
                // whole list is rebuilt from the current step.
                case AbbreviationChanged:
                case DurationChanged:
                case FadeDurationChanged:
                case MediaChanged:
                case MediaTypeChanged:
                case NameChanged:
                case TempoChanged:
                case TempoToleranceChanged:
                    mListAdapter.setListItems(getListItems());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void sessionChanged(SessionAction action, Session session) {
        // Only the action is inspected; the session argument is not read. Duration-related actions
        // refresh just the effective duration row.
        switch (action) {
            case DanceDurationChanged:
            case PauseDurationChanged:
            case IntervalDurationChanged:
            case RandomDurationsChanged:
                mListAdapter.refreshListItem(new Property(PropertyType.EffectiveDuration, DurationHelper.getDurationInformationText("", mStep)));
                break;
            case TempoAdjustmentChanged:
                mListAdapter.refreshListItem(new Property(PropertyType.EffectiveTempo, TempoHelper.getTempoAdjustedText(mStep, true)));
                break;
            case IndividualDurationsChanged:
            // Toggling individual durations or tempi changes which rows getListItems produces, so
            // the list is rebuilt rather than refreshed.
            case IndividualTempiChanged:
                mListAdapter.setListItems(getListItems());
                break;
            default:
                break;
        }
    }

    @Override
    public void settingsChanged(SettingsAction action) {
        // Each listed setting either changes which rows exist or how their texts are formatted, so
        // the list is rebuilt; other settings are ignored.
        switch (action) {
            case ShowIndividualDurationsChanged:
            case ShowHeatsChanged:
            case ShowIndividualHeatsChanged:
            case ShowRandomDurationsChanged:
            case TempoMeasuringUnitChanged:
            case ShowIndividualTempiChanged:
            case ShowTempoTolerancesChanged:
                mListAdapter.setListItems(getListItems());
                break;
            default:
                break;
        }
    }

    @Override
    public void onMediaSelected(Media media) {
        if (media != null) {
            if (mStep.getApplicableMediaType() != media.getMediaType()) {
                mStep.setMediaType(media.getMediaType(), false);
                mListAdapter.refreshListItem(new Property(PropertyType.MediaType, mStep.getApplicableMediaType().getText(), mStep.getMediaType().getInt()));
            }
            mStep.setMedia(media.getMedia());
        } else {
            mStep.setMedia("<TEMPLATE>");
        }
        mListAdapter.refreshListItem(new Property(PropertyType.Media, MediaHelper.getApplicableMediaText(mStep), mStep.getMedia()));
    }

    @Override
    public String getToolbarTitle() {
        // Falls back to an empty title when no step was loaded.
        return mStep != null ? mStep.getStepText() : "";
    }

    @Override
    public Menu getToolbarMenu(Toolbar toolbar) {
        // Only the full version inflates the step menu; the delete item's visibility is then set
        // from SequenceHelper.canDeleteStep before the base class finishes the menu.
        toolbar.inflateMenu(SharedApplication.isFullVersion() ? R.menu.menu_step : R.menu.menu_default);
        SharedApplication.setMenuItemVisible(toolbar.getMenu(), R.id.menu_delete, SequenceHelper.canDeleteStep(mStep));
        return super.getToolbarMenu(toolbar);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Delete only calls SequenceHelper.deleteStep and does not pop this fragment;
        // elementChanged pops it when a Deleted event for this step arrives.
        if (menuItem.getItemId() == R.id.menu_delete) {
            SequenceHelper.deleteStep(mStep);
            return true;
        } else {
            return super.onMenuItemClick(menuItem);
        }
    }

    @Override
    public CharSequence getHelpMessage() {
        // The help text is chosen from the current step, which may be null if no step was loaded.
        return HelpHelper.getHelpMessageForStep(mStep);
    }

    @Override
    public boolean onCreateActionModeMenu(MenuInflater menuInflater, Menu menu, ListItem listItem) {
        // Every list item gets the same default action menu, whichever row was long-pressed.
        menuInflater.inflate(R.menu.menu_default_action, menu);
        return super.onCreateActionModeMenu(menuInflater, menu, listItem);
    }
}
