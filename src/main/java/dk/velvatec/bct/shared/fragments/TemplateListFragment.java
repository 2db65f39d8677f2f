/*
 * Lists the templates of one type and, depending on the mode read from the arguments, either opens
 * the chosen template for editing or hands it to a listener. ShowTemplates uses the list layout;
 * the two pick modes use a tabbed dialog that closes by popping the dialog fragment and dismissing
 * itself. The dance, pause and interval tabs switch mTemplateType and rebuild the rows, while
 * heat-pause picking hides the tabs and stays on Pause templates. Element and settings
 * notifications add, refresh or remove rows, and the toolbar and long-press menus start add, copy,
 * rename and delete dialogs.
 */
package dk.velvatec.bct.shared.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.enums.TemplateMode;
import dk.velvatec.bct.shared.enums.TemplateType;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.TemplateHelper;
import dk.velvatec.bct.shared.interfaces.ElementChangedListener;
import dk.velvatec.bct.shared.interfaces.SettingsChangedListener;
import dk.velvatec.bct.shared.interfaces.TemplateSelectedListener;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Template;

import java.util.ArrayList;
import java.util.Locale;

public class TemplateListFragment extends ListFragment implements SettingsChangedListener, ElementChangedListener {
    /**
     * Type whose templates are listed. onCreate sets it from the mode, and the tabs change it. Tab
     * positions are turned into types with TemplateType.fromInt, so the tab order must match the
     * types' int values.
     */
    private TemplateType mTemplateType = TemplateType.Dance;
    private TemplateMode mTemplateMode = TemplateMode.ShowTemplates;
    private TemplateSelectedListener mListener;
    /**
     * The key is shared by newInstance and onCreate.
     */
    private static String ARGS_TEMPLATE_MODE_ID = "TemplateModeId";

    /**
     * Used only in the pick modes; when it is null, a pick still closes the dialog.
     */
    public void setTemplateSelectedListener(TemplateSelectedListener listener) {
        mListener = listener;
    }

    public static TemplateListFragment newInstance(TemplateMode templateMode) {
        TemplateListFragment templateListFragment = new TemplateListFragment();

        Bundle args = new Bundle();
        args.putInt(ARGS_TEMPLATE_MODE_ID, templateMode.getInt());
        templateListFragment.setArguments(args);

        return templateListFragment;
    }

    @Override
    public boolean onBackPressed() {
        // In ShowTemplates this returns false, leaving the back press to the caller.
        if (mTemplateMode != TemplateMode.ShowTemplates) {
            getSharedActivity().popDialogFragment();
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the arguments are read; mTemplateType is not restored from saved state, so it falls
        // back to the type implied by the mode.
        if (getArguments() != null) {
            mTemplateMode = TemplateMode.fromInt(getArguments().getInt(ARGS_TEMPLATE_MODE_ID));

            // ShowTemplates and sequence-step picking start on Dance; heat-pause picking uses
            // Pause.
            if (mTemplateMode == TemplateMode.ShowTemplates || mTemplateMode == TemplateMode.PickAsSequenceStep) {
                mTemplateType = TemplateType.Dance;
            } else if (mTemplateMode == TemplateMode.PickAsHeatPauseStep) {
                mTemplateType = TemplateType.Pause;
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayout() {
        switch (mTemplateMode) {
            case ShowTemplates:
                return R.layout.template_list_fragment;
            case PickAsSequenceStep:
            case PickAsHeatPauseStep:
                return R.layout.tabbed_dialog;
        }

        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Tabs are configured only when the view has a tab layout.
        if (mTabLayout != null) {
            switch (mTemplateMode) {
                case ShowTemplates:
                case PickAsSequenceStep:
                    mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.dance)));
                    mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.pause)));
                    mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.interval)));

                    mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            // The tab position maps directly to a type; for example, the second
                            // tab gives fromInt(1).
                            TemplateType templateType = TemplateType.fromInt(tab.getPosition());

                            // Rebuilds only when the type actually changes; onTabReselected forces
                            // a rebuild instead.
                            if (mTemplateType != templateType) {
                                mTemplateType = templateType;
                                mListAdapter.setListItems(getListItems());
                            }
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {}

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                            mListAdapter.setListItems(getListItems());
                        }
                    });

                    // Preselects the tab for the current type. getTabAt returns null for an index
                    // outside the tab count, hence the check.
                    TabLayout.Tab tab = mTabLayout.getTabAt(mTemplateType.getInt());

                    if (tab != null) {
                        tab.select();
                    }
                    break;
                case PickAsHeatPauseStep:
                    // Hiding the tabs keeps heat-pause picking on the Pause type chosen in
                    // onCreate.
                    mTabLayout.setVisibility(View.GONE);
                    break;
            }
        }

        // When a toolbar exists, its close icon, close action and title are set here in every
        // mode.
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.ic_action_close_dark);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            mToolbar.setTitle(getToolbarTitle());
        }

        return view;
    }

    /**
     * Pops the dialog fragment from the activity first, then dismisses this fragment.
     */
    private void close() {
        getSharedActivity().popDialogFragment();
        dismiss();
    }

    @Override
    protected ArrayList<ListItem> getListItems() {
        ArrayList<ListItem> listItems = new ArrayList<>();
        listItems.addAll(Template.getAllByType(mTemplateType));

        return listItems;
    }

    public TemplateType getTemplateType() {
        return mTemplateType;
    }

    /**
     * A null template is ignored.
     */
    public void openTemplateFragment(Template template) {
        if (template != null) {
            getSharedActivity().pushFragment(this, TemplateFragment.newInstance(template.getId()));
        }
    }

    @Override
    public void onListItemClick(ListItem listItem) {
        super.onListItemClick(listItem);

        if (listItem instanceof Template) {
            // In ShowTemplates a click opens the editor. In the pick modes the listener, if set,
            // receives the template before the dialog closes.
            switch (mTemplateMode) {
                case ShowTemplates:
                    openTemplateFragment((Template) listItem);
                    break;
                case PickAsSequenceStep:
                case PickAsHeatPauseStep:
                    if (mListener != null) mListener.onTemplateSelected((Template) listItem);
                    close();
                    break;
            }
        }
    }

    @Override
    public void elementChanged(ElementAction action, Element element) {
        if (mListAdapter == null) return;

        if (element instanceof Template) {
            switch (action) {
                case Added:
                case Renamed:
                    mListAdapter.setListItems(getListItems());
                    openTemplateFragment((Template) element);
                    break;
                case NameChanged:
                case MediaChanged:
                case TempoChanged:
                case MediaTypeChanged:
                case DurationChanged:
                case AbbreviationChanged:
                    mListAdapter.refreshListItem(element);
                    break;
                case Deleted:
                    mListAdapter.removeListItemById(element.getListItemId());
                    break;
            }
        }
    }

    @Override
    public void settingsChanged(SettingsAction action) {
        // These settings can change the rows or their text, and a restored database replaces the
        // templates, so the list is rebuilt.
        if (mListAdapter == null) return;

        switch (action) {
            case ShowIndividualDurationsChanged:
            case ShowIndividualTempiChanged:
            case TempoMeasuringUnitChanged:
            case DatabaseRestored:
                mListAdapter.setListItems(getListItems());
                break;
        }
    }

    @Override
    public String getToolbarTitle() {
        switch (mTemplateMode) {
            case ShowTemplates:
                return SharedApplication.getContext().getString(R.string.templates);
            case PickAsSequenceStep:
                return SharedApplication.getContext().getString(R.string.add_step);
            case PickAsHeatPauseStep:
                return String.format(Locale.getDefault(), SharedApplication.getContext().getString(R.string.pick_x), SharedApplication.getContext().getString(R.string.heat_pause));
        }

        return "";
    }

    @Override
    public Menu getToolbarMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.menu_template_list);
        // The add item is hidden rather than disabled, based on the mode.
        SharedApplication.setMenuItemVisible(toolbar.getMenu(), R.id.menu_add, TemplateHelper.canAddTemplate(mTemplateMode));

        return super.getToolbarMenu(toolbar);
    }

    @Override
    protected Drawable getToolbarNavigationIcon() {
        switch (mTemplateMode) {
            case PickAsSequenceStep:
            case PickAsHeatPauseStep:
                return ContextCompat.getDrawable(getSharedActivity(), R.drawable.ic_action_close_dark);
        }

        return null;
    }

    @Override
    protected View.OnClickListener getToolbarNavigationOnClickListener(final ListFragment listFragment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        };
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            // New templates are created for the type of the current tab.
            TemplateHelper.showAddTemplateDialog(mTemplateType);
            return true;
        }

        return super.onMenuItemClick(item);
    }

    @Override
    public CharSequence getHelpMessage() {
        return HelpHelper.getHelpMessageForTemplateList(mTemplateMode);
    }

    @Override
    public boolean onLongClick(View view) {
        if (mTemplateMode == TemplateMode.ShowTemplates) {
            startActionMode((Long) view.getTag());
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateActionModeMenu(MenuInflater menuInflater, Menu menu, ListItem listItem) {
        menuInflater.inflate(R.menu.menu_template_list_action, menu);
        SharedApplication.setMenuItemVisible(menu, R.id.menu_copy, TemplateHelper.canCopyTemplate());
        SharedApplication.setMenuItemVisible(menu, R.id.menu_rename, TemplateHelper.canRenameTemplate());
        SharedApplication.setMenuItemVisible(menu, R.id.menu_delete, TemplateHelper.canDeleteTemplate((Template) listItem));

        return super.onCreateActionModeMenu(menuInflater, menu, listItem);
    }

    @Override
    public boolean onActionModeItemClicked(ActionMode mode, MenuItem menuItem, ListItem listItem) {
        if (listItem instanceof Template) {
            if (menuItem.getItemId() == R.id.menu_copy) {
                TemplateHelper.showCopyTemplateDialog(this, (Template) listItem);
                return true;
            } else if (menuItem.getItemId() == R.id.menu_rename) {
                TemplateHelper.showRenameTemplateDialog((Template) listItem);
                return true;
            } else if (menuItem.getItemId() == R.id.menu_delete) {
                TemplateHelper.showDeleteTemplateDialog((Template) listItem);
                return true;
            }
        }

        return super.onActionModeItemClicked(mode, menuItem, listItem);
    }
}
