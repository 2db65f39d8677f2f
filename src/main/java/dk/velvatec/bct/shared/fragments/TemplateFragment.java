/*
 * Shows one template's settings as a list of headers and editable properties, and writes the
 * user's edits back into that template. onCreate looks the template up by id, from saved state or
 * else from the creation arguments, and onSaveInstanceState stores that id again so a recreated
 * fragment reloads the same template. getListItems builds the rows from the template and the
 * global settings. Clicks open pickers, name dialogs, a media chooser or sub-screens; the picker
 * and media callbacks set the new value on the template and refresh only the rows that depend on
 * it. Element and settings notifications rebuild or refresh the list, or close the screen when its
 * template is deleted.
 */
package dk.velvatec.bct.shared.fragments;

import android.graphics.drawable.Drawable;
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
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.helpers.DurationHelper;
import dk.velvatec.bct.shared.helpers.ElementHelper;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.helpers.PickerHelper;
import dk.velvatec.bct.shared.helpers.SequenceHelper;
import dk.velvatec.bct.shared.helpers.TemplateHelper;
import dk.velvatec.bct.shared.helpers.TempoHelper;
import dk.velvatec.bct.shared.interfaces.ElementChangedListener;
import dk.velvatec.bct.shared.interfaces.MediaSelectedListener;
import dk.velvatec.bct.shared.interfaces.SettingsChangedListener;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.Header;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Media;
import dk.velvatec.bct.shared.model.Property;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Template;
import dk.velvatec.bct.shared.views.AlertDialog;

import java.util.ArrayList;

public class TemplateFragment extends ListFragment implements SettingsChangedListener, ElementChangedListener, MediaSelectedListener {
    /**
     * Template being edited. It is set in onCreate and replaced when an Added notification
     * arrives; the handlers below read it without null checks.
     */
    private Template mTemplate;

    /**
     * Only the id is stored, under "TemplateId", which is the same key onCreate and
     * onSaveInstanceState use.
     */
    public static TemplateFragment newInstance(long templateId) {
        TemplateFragment templateFragment = new TemplateFragment();

        Bundle args = new Bundle();
        args.putLong("TemplateId", templateId);
        templateFragment.setArguments(args);

        return templateFragment;
    }

    public Template getTemplate() {
        return mTemplate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments, so after recreation the id written by
        // onSaveInstanceState is used. If neither is present, mTemplate stays null.
        if (savedInstanceState != null) {
            mTemplate = Template.getById(savedInstanceState.getLong("TemplateId"));
        } else if (getArguments() != null) {
            mTemplate = Template.getById(getArguments().getLong("TemplateId"));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is persisted; onCreate fetches the template again by this id.
        outState.putLong("TemplateId", mTemplate.getId());

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackPressed() {
        // Back always closes this screen and reports the press as handled.
        getSharedActivity().popFragment(this);
        return true;
    }

    @Override
    protected ArrayList<ListItem> getListItems() {
        ArrayList<ListItem> listItems = new ArrayList<>();

        Settings settings = Settings.getInstance();

        listItems.add(new Header(1));
        listItems.add(new Property(PropertyType.TemplateType, mTemplate.getTemplateType().getText()));
        listItems.add(new Property(PropertyType.Name, mTemplate.getName()));
        listItems.add(new Property(PropertyType.Abbreviation, mTemplate.getAbbreviation()));

        // The heats section appears only when individual heats are enabled; the helper is called
        // with null here.
        if (SequenceHelper.isIndividualHeatsEnabled(null)) {
            listItems.add(new Header(2));
            listItems.add(new Property(PropertyType.ElementHeats, mTemplate.getHeats()));
        }

        listItems.add(new Header(3));
        listItems.add(new Property(PropertyType.MediaType, mTemplate.getMediaType().getText()));
        // The Media row text depends on the media type, so the MediaType picker and
        // onMediaSelected both refresh this row.
        listItems.add(new Property(PropertyType.Media, MediaHelper.getApplicableMediaText(mTemplate)));
        listItems.add(new Property(PropertyType.ValidSongs, MediaHelper.getValidSongsText(mTemplate)));

        if (settings.isShowIndividualDurations()) {
            listItems.add(new Header(4));
            // The property type of the duration row comes from the template type. The
            // ElementDance, ElementPause and ElementInterval cases in the click and picker
            // handlers all read and write the same duration field.
            listItems.add(new Property(mTemplate.getTemplateType().getDurationPropertyType(), DurationHelper.getDurationTextForSeconds(mTemplate.getDuration())));
            listItems.add(new Property(PropertyType.ElementFade, DurationHelper.getDurationTextForSeconds(mTemplate.getFadeDuration())));
        }

        // Header 5 is always added. The tempo row needs individual tempi on, and the tolerance row
        // needs both individual tempi and tolerances on. The adjustment and effective tempo rows
        // are always present.
        listItems.add(new Header(5));
        if (settings.isShowIndividualTempi()) {
            listItems.add(new Property(PropertyType.Tempo, TempoHelper.getTempoText(mTemplate, true)));

            if (settings.isShowTempoTolerances()) {
                listItems.add(new Property(PropertyType.TempoTolerance, TempoHelper.getApplicableTempoToleranceText(mTemplate)));
            }
        }
        listItems.add(new Property(PropertyType.ElementTempoAdjustment, TempoHelper.getApplicableTempoAdjustmentText(mTemplate)));
        listItems.add(new Property(PropertyType.EffectiveTempo, TempoHelper.getEffectiveTempoText(mTemplate)));

        return listItems;
    }

    @Override
    public void onPickerSelected(Property property, int selectedValue, int extraValue) {
        switch (property.getPropertyType()) {
            case ElementHeats:
                mTemplate.setHeats(selectedValue);
                property.setValue(selectedValue);
                break;
            case ElementDance:
            case ElementPause:
            case ElementInterval:
                // All three duration types store into one duration field, and the row text is
                // re-read from the template after setting.
                mTemplate.setDuration(selectedValue);
                property.setValue(DurationHelper.getDurationTextForSeconds(mTemplate.getDuration()));
                break;
            case ElementFade:
                mTemplate.setFadeDuration(selectedValue);
                property.setValue(DurationHelper.getDurationTextForSeconds(mTemplate.getFadeDuration()));
                break;
            case MediaType:
                // Passes true here, while onMediaSelected passes false. The Media row is refreshed
                // as well because its text depends on the media type.
                mTemplate.setMediaType(MediaType.fromInt(selectedValue), true);
                property.setValue(mTemplate.getMediaType().getText());
                mListAdapter.refreshListItem(new Property(PropertyType.Media, MediaHelper.getApplicableMediaText(mTemplate)));
                break;
            case Tempo:
                // extraValue carries the upper bound from the range picker. This is the only case
                // here that calls save explicitly, with TempoChanged.
                mTemplate.setMinTempo(selectedValue);
                mTemplate.setMaxTempo(extraValue);
                mTemplate.save(ElementAction.TempoChanged, true);
                property.setValue(TempoHelper.getTempoText(mTemplate, true));
                // Effective tempo is derived from tempo and adjustment, so a change to either one
                // also refreshes the EffectiveTempo row.
                mListAdapter.refreshListItem(new Property(PropertyType.EffectiveTempo, TempoHelper.getEffectiveTempoText(mTemplate)));
                break;
            case TempoTolerance:
                mTemplate.setTempoTolerance(selectedValue);
                property.setValue(TempoHelper.getApplicableTempoToleranceText(mTemplate));
                break;
            case ElementTempoAdjustment:
                mTemplate.setTempoAdjustment(selectedValue);
                property.setValue(TempoHelper.getApplicableTempoAdjustmentText(mTemplate));
                mListAdapter.refreshListItem(new Property(PropertyType.EffectiveTempo, TempoHelper.getEffectiveTempoText(mTemplate)));
                break;
            default:
                break; // do nothing
        }
        // The edited row is refreshed last, after its value has been set above.
        mListAdapter.refreshListItem(property);
    }

    @Override
    public void onListItemClick(ListItem listItem) {
        super.onListItemClick(listItem);

        if (listItem instanceof Property) {
            Property property = (Property) listItem;

            switch (property.getPropertyType()) {
                case ElementHeats:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.heats), mTemplate.getHeats(), this);
                    break;
                case ElementDance:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.dance_duration), mTemplate.getDuration(), this);
                    break;
                case ElementPause:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.pause_duration), mTemplate.getDuration(), this);
                    break;
                case ElementInterval:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.interval_duration), mTemplate.getDuration(), this);
                    break;
                case ElementFade:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.fade_duration), mTemplate.getFadeDuration(), this);
                    break;
                case MediaType:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.media_type), mTemplate.getMediaType().getInt(), this);
                    break;
                case Tempo:
                    // The tempo picker takes both a minimum and a maximum, which return as
                    // selectedValue and extraValue.
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.tempo_range), mTemplate.getMinTempo(), mTemplate.getMaxTempo(), this);
                    break;
                case TempoTolerance:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.tempo_tolerance), mTemplate.getTempoTolerance(), this);
                    break;
                case ElementTempoAdjustment:
                    PickerHelper.showPickerDialog(property, SharedApplication.getContext().getString(R.string.tempo_adjustment), mTemplate.getTempoAdjustment(), this);
                    break;
                case Name:
                    // The name and abbreviation dialogs get the adapter and row so they can update
                    // the row themselves.
                    ElementHelper.showEditNameDialog(mTemplate, mListAdapter, property);
                    break;
                case Abbreviation:
                    ElementHelper.showEditAbbreviationDialog(mTemplate, mListAdapter, property);
                    break;
                case Media:
                    // The media chooser is limited to the applicable media type and reports back
                    // through onMediaSelected.
                    MediaFragment mediaFragment = MediaFragment.newInstance(mTemplate.getApplicableMediaType());
                    mediaFragment.setMediaSelectedListener(this);
                    getSharedActivity().pushDialogFragment(mediaFragment);
                    break;
                case ValidSongs:
                    // Valid songs opens as a full pushed fragment rather than as a dialog.
                    getSharedActivity().pushFragment(this, ValidSongsFragment.newInstance(mTemplate));
                    break;
                // Effective tempo cannot be edited; clicking it shows the calculation behind it.
                case EffectiveTempo:
                    (new AlertDialog(SharedApplication.getContext().getString(R.string.effective_tempo), TempoHelper.getTempoCalculationString(mTemplate))).show();
                    break;
                default:
                    break; // do nothing
            }
        }
    }

    @Override
    public void elementChanged(ElementAction action, Element element) {
        if (mListAdapter == null) return;

        if (element instanceof Template) {
            switch (action) {
                case Added:
                    mTemplate = (Template) element;
                    mListAdapter.setListItems(getListItems());
                    break;
                case Deleted:
                    if (element == mTemplate) getSharedActivity().popFragment(this);
                    break;
                case ValidSongsCalculated:
                    if (element == mTemplate) mListAdapter.refreshListItem(new Property(PropertyType.ValidSongs, MediaHelper.getValidSongsText(element)));
                    break;
            }
        }
    }

    @Override
    public void settingsChanged(SettingsAction action) {
        // Each of these settings changes which rows getListItems adds or how values are formatted,
        // so the whole list is rebuilt. Other actions are ignored.
        switch (action) {
            case TempoMeasuringUnitChanged:
            case ShowTempoTolerancesChanged:
            case ShowIndividualHeatsChanged:
            case ShowHeatsChanged:
            case ShowIndividualDurationsChanged:
            case ShowIndividualTempiChanged:
                mListAdapter.setListItems(getListItems());
                break;
        }
    }

    @Override
    public void onMediaSelected(Media media) {
        if (media != null) {
            mTemplate.setMediaType(media.getMediaType(), false);
            mTemplate.setMedia(media.getMedia());
        } else {
            mTemplate.setMedia("");
        }

        // Both rows are refreshed because either may have changed. This row uses the applicable
        // media type, whereas getListItems uses getMediaType.
        mListAdapter.refreshListItem(new Property(PropertyType.MediaType, mTemplate.getApplicableMediaType().getText()));
        mListAdapter.refreshListItem(new Property(PropertyType.Media, MediaHelper.getApplicableMediaText(mTemplate)));
    }

    @Override
    public String getToolbarTitle() {
        return mTemplate.getTemplateName();
    }

    @Override
    protected Menu getToolbarMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.menu_template);

        Menu menu = toolbar.getMenu();
        SharedApplication.setMenuItemEnabled(menu, R.id.menu_copy, TemplateHelper.canCopyTemplate());
        SharedApplication.setMenuItemEnabled(menu, R.id.menu_rename, TemplateHelper.canRenameTemplate());
        SharedApplication.setMenuItemEnabled(menu, R.id.menu_delete, TemplateHelper.canDeleteTemplate(mTemplate));

        return super.getToolbarMenu(toolbar);
    }

    @Override
    protected Drawable getToolbarNavigationIcon() {
        // In a master-detail layout no navigation icon is shown; otherwise the base icon is used.
        if (getSharedActivity().isMasterDetail()) return null;

        return super.getToolbarNavigationIcon();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_copy) {
            TemplateHelper.showCopyTemplateDialog(this, mTemplate);
            return true;
        } else if (item.getItemId() == R.id.menu_rename) {
            TemplateHelper.showRenameTemplateDialog(mTemplate);
            return true;
        } else if (item.getItemId() == R.id.menu_delete) {
            TemplateHelper.showDeleteTemplateDialog(mTemplate);
            return true;
        }

        return super.onMenuItemClick(item);
    }

    @Override
    public String getHelpTitle() {
        return mTemplate.getTemplateName();
    }

    @Override
    public CharSequence getHelpMessage() {
        return HelpHelper.getHelpMessageForTemplate(mTemplate);
    }

    @Override
    public boolean onCreateActionModeMenu(MenuInflater menuInflater, Menu menu, ListItem listItem) {
        // The action mode here uses the default action menu.
        menuInflater.inflate(R.menu.menu_default_action, menu);

        return super.onCreateActionModeMenu(menuInflater, menu, listItem);
    }
}
