package dk.velvatec.bct.shared.fragments;

import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.AudioEngineType;
import dk.velvatec.bct.shared.enums.ColorMode;
import dk.velvatec.bct.shared.enums.HeatType;
import dk.velvatec.bct.shared.enums.PropertyType;
import dk.velvatec.bct.shared.enums.RequestCode;
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.enums.TempoMeasuringUnit;
import dk.velvatec.bct.shared.helpers.GoogleDriveHelper;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.helpers.PickerHelper;
import dk.velvatec.bct.shared.interfaces.MediaSelectedListener;
import dk.velvatec.bct.shared.interfaces.SettingsChangedListener;
import dk.velvatec.bct.shared.model.Header;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Media;
import dk.velvatec.bct.shared.model.Property;
import dk.velvatec.bct.shared.model.Settings;

import java.util.ArrayList;

/**
 * The Fragment class for displaying and handling Settings.
 */
public class SettingsFragment extends ListFragment
        implements SettingsChangedListener, MediaSelectedListener {
    private Settings mSettings;

    /**
     * Creates a new instance of this Fragment.
     *
     * @return the new Fragment.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public SettingsFragment() {
        // The settings singleton is cached here and replaced in settingsChanged after a database
        // restore.
        mSettings = Settings.getInstance();
    }

    /**
     * {@inheritDoc}
     * Depending on whether or not this is the full or free version of the application, different
     * properties and headers will be returned.
     */
    @Override
    protected ArrayList<ListItem> getListItems() {
        // The order added here is the order shown; the toggle methods insert rows after given ids,
        // so they depend on this layout.
        ArrayList<ListItem> listItems = new ArrayList<>();

        // Steps and Heats
        if(SharedApplication.isFullVersion()) {
            listItems.add(new Header(1));
            listItems.add(new Property(PropertyType.ShowSequenceRepetitions, mSettings.isShowSequenceRepetitions()));
            listItems.add(new Property(PropertyType.ShowHeats, mSettings.isShowHeats()));
            // The heat sub-properties are listed only while ShowHeats is on;
            // toggleShowHeatsListItems keeps the rows in step afterwards.
            if (mSettings.isShowHeats()) {
                listItems.add(new Property(PropertyType.ShowIndividualHeats, mSettings.isShowIndividualHeats()));
                listItems.add(new Property(PropertyType.HeatType, mSettings.getHeatType().getText()));
            }

            // Durations
            listItems.add(new Header(2));
            listItems.add(new Property(PropertyType.ShowIndividualDurations, mSettings.isShowIndividualDurations()));
            listItems.add(new Property(PropertyType.ShowRandomDurations, mSettings.isShowRandomDurations()));
        }

        // Media
        if(SharedApplication.isFullVersion()) {
            listItems.add(new Header(3));
            listItems.add(new Property(PropertyType.MediaFolder, mSettings.getMediaFolder()));
        }

        // Tempi
        if(SharedApplication.isFullVersion()) {
            listItems.add(new Header(4));
            listItems.add(new Property(PropertyType.ShowIndividualTempi, mSettings.isShowIndividualTempi()));
            // The tempo sub-properties are listed only while ShowIndividualTempi is on, matching
            // toggleShowIndividualTempiListItems.
            if (mSettings.isShowIndividualTempi()) {
                listItems.add(new Property(PropertyType.TempoMeasuringUnit, mSettings.getTempoMeasuringUnit().getText()));
                listItems.add(new Property(PropertyType.ShowTempoTolerances, mSettings.isShowTempoTolerances()));
            }
        }

        // Appearance
        listItems.add(new Header(5));
        if(SharedApplication.isFullVersion()) {
            listItems.add(new Property(PropertyType.ShowTemplates, mSettings.isShowTemplates()));
            listItems.add(new Property(PropertyType.ShowLog, mSettings.isShowLog()));
        }
        listItems.add(new Property(PropertyType.ColorMode, mSettings.getColorMode().getText()));
        listItems.add(new Property(PropertyType.ShowHelp, mSettings.isShowHelp()));

        return listItems;
    }

    /**
     * {@inheritDoc}
     * Handles showing pickers and media selector when list items are clicked. Property list items
     * will show a picker for the clicked property type. The Media list item will show a media
     * selector dialog.
     *
     * @see #onPickerSelected(Property, int, int) for what will happen when a new value is selected in
     * the picker.
     * @see #onMediaSelected(Media) for what will happen when selecting new
     * media.
     *
     * @param listItem The clicked list item.
     */
    @Override
    public void onListItemClick(ListItem listItem) {
        super.onListItemClick(listItem);

        if(listItem instanceof Property) {
            Property property = (Property) listItem;

            switch (property.getPropertyType()) {
                // The media folder is picked in a dialog fragment whose result comes back through
                // onMediaSelected.
                case MediaFolder:
                    MediaFragment mediaFragment = MediaFragment.newInstance();
                    mediaFragment.setMediaSelectedListener(this);
                    getSharedActivity().pushDialogFragment(mediaFragment);
                    break;
                case AudioEngineType:
                    PickerHelper.showPickerDialog(
                            property,
                            SharedApplication.getContext().getString(R.string.audio_engine_type),
                            mSettings.getAudioEngineType().getInt(),
                            this
                    );
                    break;
                case TempoMeasuringUnit:
                    PickerHelper.showPickerDialog(
                            property,
                            SharedApplication.getContext().getString(R.string.tempo_measuring_unit),
                            mSettings.getTempoMeasuringUnit().getInt(),
                            this
                    );
                    break;
                case ColorMode:
                    PickerHelper.showPickerDialog(
                        property,
                        SharedApplication.getContext().getString(R.string.color_mode),
                        mSettings.getColorMode().getInt(),
                        this
                    );
                    break;
                case HeatType:
                    PickerHelper.showPickerDialog(
                        property,
                        SharedApplication.getContext().getString(R.string.heat_type),
                        mSettings.getHeatType().getInt(),
                        this
                    );
                    break;
                // Switch properties and headers are handled elsewhere or not at all, so other
                // types are ignored here.
                default:
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     * Handles saving of the selected value for the property type that the picker was
     * displayed for. Refreshes the list item that shows the property's value.
     *
     * @param property The property the picker dialog was showing values for.
     * @param selected The selected index.
     * @param delta The second value passed by the picker.
     */
    @Override
    public void onPickerSelected(Property property, int selected, int delta) {
        switch (property.getPropertyType()) {
            case AudioEngineType:
                // The setting is saved first and the row text is then read back from Settings, so
                // the row shows what was stored.
                mSettings.setAudioEngineType(AudioEngineType.fromInt(selected));
                property.setValue(mSettings.getAudioEngineType().getText());
                mListAdapter.refreshListItem(property);
                break;
            case TempoMeasuringUnit:
                mSettings.setTempoMeasuringUnit(TempoMeasuringUnit.fromInt(selected));
                property.setValue(mSettings.getTempoMeasuringUnit().getText());
                mListAdapter.refreshListItem(property);
                break;
            case ColorMode:
                mSettings.setColorMode(ColorMode.fromInt(selected));
                property.setValue(mSettings.getColorMode().getText());
                mListAdapter.refreshListItem(property);
                break;
            case HeatType:
                mSettings.setHeatType(HeatType.fromInt(selected));
                property.setValue(mSettings.getHeatType().getText());
                mListAdapter.refreshListItem(property);
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     * Handles saving of new value when the toggle is switched on or off.
     *
     * @param listItem The list item that the switch belongs to.
     * @param checked Whether the switch is turned on or off.
     */
    @Override
    public void onSwitchToggled(ListItem listItem, boolean checked) {
        if(listItem instanceof Property) {
            Property property = (Property) listItem;
            switch (property.getPropertyType()) {
                case ShowIndividualDurations:
                    mSettings.setShowIndividualDurations(checked);
                    break;
                case ShowRandomDurations:
                    mSettings.setShowRandomDurations(checked);
                    break;
                case ShowIndividualTempi:
                    mSettings.setShowIndividualTempi(checked);
                    // The sub-rows are added or removed right away so the list matches the new
                    // setting without a reload.
                    toggleShowIndividualTempiListItems(checked);
                    break;
                case ShowTempoTolerances:
                    mSettings.setShowTempoTolerances(checked);
                    break;
                case ShowHelp:
                    mSettings.setShowHelp(checked);
                    // The toolbar is redrawn because the help setting changes what it shows.
                    updateToolbar();
                    break;
                case ShowSequenceRepetitions:
                    mSettings.setShowSequenceRepetitions(checked);
                    break;
                case ShowHeats:
                    mSettings.setShowHeats(checked);
                    toggleShowHeatsListItems(checked);
                    break;
                case ShowIndividualHeats:
                    mSettings.setShowIndividualHeats(checked);
                    break;
                case ShowTemplates:
                    mSettings.setShowTemplates(checked);
                    break;
                case ShowLog:
                    mSettings.setShowLog(checked);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Toggles visibility of the properties related to the ShowIndividualTempi property. If visible,
     * TempoMeasuringUnit and ShowTempoTolerances properties will be added under the ShowIndividualTempi
     * property. Otherwise they will be removed.
     *
     * @param visible Whether or not the tempi properties should be visible.
     */
    private void toggleShowIndividualTempiListItems(boolean visible) {
        if(visible) {
            // The first row is placed after ShowIndividualTempi and the second after that first
            // row, so this order keeps them in sequence.
            mListAdapter.addListItemAfterListItemId(
                    new Property(PropertyType.TempoMeasuringUnit, mSettings.getTempoMeasuringUnit().getText()),
                    PropertyType.ShowIndividualTempi.getInt());
            mListAdapter.addListItemAfterListItemId(
                    new Property(PropertyType.ShowTempoTolerances, mSettings.isShowTempoTolerances()),
                    PropertyType.TempoMeasuringUnit.getInt());
        } else {
            // Rows are removed by their property type id, so removing an absent row depends on the
            // adapter handling a missing id.
            mListAdapter.removeListItemById(PropertyType.ShowTempoTolerances.getInt());
            mListAdapter.removeListItemById(PropertyType.TempoMeasuringUnit.getInt());
        }
    }

    /**
     * Toggles visibility of the properties related to the ShowHeats property. If visible,
     * ShowIndividualHeats and HeatType properties will be added under the ShowHeats
     * property. Otherwise they will be removed.
     *
     * @param visible Whether or not the heat properties should be visible.
     */
    private void toggleShowHeatsListItems(boolean visible) {
        if(visible) {
            // ShowIndividualHeats must be added before HeatType, because HeatType is placed after
            // its id.
            mListAdapter.addListItemAfterListItemId(
                    new Property(PropertyType.ShowIndividualHeats, mSettings.isShowIndividualHeats()),
                    PropertyType.ShowHeats.getInt());
            mListAdapter.addListItemAfterListItemId(
                    new Property(PropertyType.HeatType, mSettings.getHeatType().getText()),
                    PropertyType.ShowIndividualHeats.getInt());
        } else {
            mListAdapter.removeListItemById(PropertyType.HeatType.getInt());
            mListAdapter.removeListItemById(PropertyType.ShowIndividualHeats.getInt());
        }
    }

    @Override
    public String getToolbarTitle() {
        return SharedApplication.getContext().getString(R.string.settings);
    }

    /**
     * {@inheritDoc}
     * The menu for this fragment will display menu items as described by the R.menu.menu_settings
     * resource. Unavailable menu items are set to invisible.
     */
    @Override
    public Menu getToolbarMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.menu_settings);
        Menu menu = toolbar.getMenu();
        // Backup and restore are offered only in the full version.
        SharedApplication.setMenuItemVisible(menu, R.id.menu_backup, SharedApplication.isFullVersion());
        SharedApplication.setMenuItemVisible(menu, R.id.menu_restore, SharedApplication.isFullVersion());
        return super.getToolbarMenu(toolbar);
    }

    /**
     * Reacts to certain menu options. If the refresh songs menu item is pressed then the refresh
     * songs dialog is shown (refer to MediaHelper.showRefreshSongsDialog()). The backup and restore
     * menu items prepare the corresponding Google Drive operation. Other menu options are passed on
     * to the super class.
     *
     * @param item The clicked menu option.
     * @return Whether or not the click was handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(item.getItemId() == R.id.menu_refresh) {
            MediaHelper.showRefreshSongsDialog();
            return true;
        } else if (item.getItemId() == R.id.menu_backup) {
            GoogleDriveHelper.prepareForOperation(RequestCode.GoogleDriveBackup);
            return true;
        } else if (item.getItemId() == R.id.menu_restore) {
            GoogleDriveHelper.prepareForOperation(RequestCode.GoogleDriveRestore);
            return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public CharSequence getHelpMessage() {
        return HelpHelper.getHelpMessageForSettings();
    }

    /**
     * Fills the Contextual Action Bar Menu with menu items as described by the
     * R.menu.menu_default_action resource.
     *
     * @param inflater The Menu inflater.
     * @param menu The menu used to populate.
     * @param listItem The List Item the action mode was created for.
     * @return Whether or not the menu was filled.
     */
    @Override
    public boolean onCreateActionModeMenu(MenuInflater inflater, Menu menu, ListItem listItem) {
        inflater.inflate(R.menu.menu_default_action, menu);
        return super.onCreateActionModeMenu(inflater, menu, listItem);
    }

    /**
     * Reacts to the user pressing a Contextual Action Bar menu item.
     *
     * @param mode The ActionMode in use.
     * @param item The clicked menu option.
     * @param listItem The selected List Item.
     * @return Whether or not the click was handled internally in this fragment or not.
     */
    @Override
    public boolean onActionModeItemClicked(ActionMode mode, MenuItem item, ListItem listItem) {
        return super.onActionModeItemClicked(mode, item, listItem);
    }

    @Override
    public void settingsChanged(SettingsAction action) {
        switch (action) {
            case DatabaseRestored:
                // A restore can replace the stored settings, so the singleton is fetched again
                // before the list is rebuilt.
                mSettings = Settings.getInstance();
                mListAdapter.setListItems(getListItems());
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     * Saves the selected media folder to Settings. The list items are reloaded and the songs
     * refreshed.
     *
     * @param selectedMedia The selected media.
     */
    @Override
    public void onMediaSelected(Media selectedMedia) {
        // A null selection stores an empty folder name instead of null.
        String selectedFolder = selectedMedia != null ? selectedMedia.getTitle() : "";
        mSettings.setMediaFolder(selectedFolder);
        // The list is rebuilt so the media folder row shows the new name; songs are then refreshed
        // from that folder.
        mListAdapter.setListItems(getListItems());
        MediaHelper.refreshSongs();
    }

    /**
     * {@inheritDoc}
     * The back press is never handled by this fragment.
     *
     * @return Whether or not the back press was handled.
     */
    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the activity.
        return false;
    }

    /**
     * No navigation icon is displayed for the settings.
     */
    @Override
    protected Drawable getToolbarNavigationIcon() {
        return null;
    }
}
