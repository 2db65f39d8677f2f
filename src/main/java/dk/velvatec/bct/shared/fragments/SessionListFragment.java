package dk.velvatec.bct.shared.fragments;

import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.woxthebox.draglistview.DragListView;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.PropertyType;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.enums.SortOrder;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.PickerHelper;
import dk.velvatec.bct.shared.helpers.SessionHelper;
import dk.velvatec.bct.shared.interfaces.ElementChangedListener;
import dk.velvatec.bct.shared.interfaces.SessionChangedListener;
import dk.velvatec.bct.shared.interfaces.SettingsChangedListener;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Property;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Step;

import java.util.ArrayList;

/**
 * The Fragment class for displaying list of Sessions.
 */
public class SessionListFragment extends ListFragment
        implements DragListView.DragListListener, SettingsChangedListener, SessionChangedListener, ElementChangedListener {
    /**
     * Creates a new instance of this Fragment.
     *
     * @return the new Fragment.
     */
    public static SessionListFragment newInstance() {
        return new SessionListFragment();
    }

    @Override
    public String getToolbarTitle() {
        // The title is resolved through the application context on each call, so it follows the
        // current locale.
        return SharedApplication.getContext().getString(R.string.sessions);
    }

    @Override
    public CharSequence getHelpMessage() {
        return HelpHelper.getHelpMessageForSessionList();
    }

    /**
     * {@inheritDoc}
     * The menu for this fragment will display menu items as described by the R.menu.menu_session_list
     * resource.
     */
    @Override
    public Menu getToolbarMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.menu_session_list);
        // The add item is shown only while SessionHelper.canAddSession() allows it; the menu is
        // rebuilt from scratch each time this method runs.
        SharedApplication.setMenuItemVisible(toolbar.getMenu(), R.id.menu_add, SessionHelper.canAddSession());
        return super.getToolbarMenu(toolbar);
    }

    /**
     * Reacts to certain menu options. If the add menu item was pressed it shows the add session
     * dialog. If the sort menu item was pressed, it will display a sort order picker. Other menu
     * options are passed on to the super class.
     *
     * @param item The clicked menu option.
     * @return Whether or not the click was handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(item.getItemId() == R.id.menu_add) {
            SessionHelper.showAddSessionDialog();
            return true;
        } else if (item.getItemId() == R.id.menu_sort) {
            // The picker starts on the stored sort order's integer value, and the choice comes
            // back through onPickerSelected with this fragment as listener.
            PickerHelper.showPickerDialog(
                    new Property(PropertyType.SortOrder),
                    SharedApplication.getContext().getString(R.string.sort_order),
                    Settings.getInstance().getSessionSortOrder().getInt(),
                    this
            );
            return true;
        }
        return super.onMenuItemClick(item);
    }

    /**
     * Clears any saved current session in the main activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Returning to the list clears the current session, so the activity holds one only while a
        // session fragment is open.
        getSharedActivity().setCurrentSession(null);
    }

    /**
     * {@inheritDoc}
     * The list items are all of the saved sessions.
     * @see Session#getAll()
     *
     * @return A list of list items.
     */
    @Override
    protected ArrayList<ListItem> getListItems() {
        // A new list is built on every call, so callers may replace the adapter contents without
        // sharing state with Session.getAll().
        ArrayList<ListItem> listItems = new ArrayList<>();
        listItems.addAll(Session.getAll());
        return listItems;
    }

    /**
     * Opens the session fragment for the passed in session. The session will be set on the main
     * activity and the current fragment is pushed to a new session fragment using the new session
     * for initialisation.
     *
     * @param session The session to be added to the activity and used to create the session
     *                fragment.
     */
    public void openSessionFragment(Session session) {
        // Sessions that are null or have an id of zero or less are ignored, which keeps unsaved
        // sessions from being opened.
        if(session != null && session.getId() > 0) {
            getSharedActivity().setCurrentSession(session);
            getSharedActivity().pushFragment(this, SessionFragment.newInstance(session));
        }
    }

    /**
     * {@inheritDoc}
     * If the clicked list item was a session, this will be passed to openSessionFragment(Session).
     *
     * @param listItem The clicked list item.
     */
    @Override
    public void onListItemClick(ListItem listItem) {
        super.onListItemClick(listItem);
        if(listItem instanceof Session) {
            openSessionFragment((Session) listItem);
        }
    }

    @Override
    public void settingsChanged(SettingsAction action) {
        switch (action) {
            case DatabaseRestored:
                // After a database restore every session may have changed, so the whole list is
                // reloaded instead of single rows.
                mListAdapter.setListItems(getListItems());
                break;
            default:
                break;
        }
    }

    @Override
    public void sessionChanged(SessionAction action, Session session) {
        switch (action) {
            case Added:
                // The list is reloaded before opening the new session so the row exists when the
                // user comes back.
                mListAdapter.setListItems(getListItems());
                openSessionFragment(session);
                break;
            case Copied:
            case Played:
            case Restored:
                // These actions can add or reorder rows, so the whole list is reloaded.
                mListAdapter.setListItems(getListItems());
                break;
            case Deleted:
                // Only the row of the deleted session is removed; the rest stay as they are.
                mListAdapter.removeListItemById(session.getListItemId());
                break;
            default:
                // Any other action changes only the one session, so only its row is redrawn.
                mListAdapter.refreshListItem(session);
                break;
        }
    }

    @Override
    public void elementChanged(ElementAction action, Element element) {
        switch (action) {
            case Added:
            case Deleted:
                // Only adding or deleting a Step changes what a session row shows, so other
                // elements leave the list alone.
                if(element instanceof Step) {
                    mListAdapter.refreshListItem(element.getSession());
                }
                break;
            case AbbreviationChanged:
                // An abbreviation change can touch many sessions, so the whole list is reloaded.
                mListAdapter.setListItems(getListItems());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The contextual action mode is open only in the full version; returning false lets the
        // long click fall through otherwise.
        if(SharedApplication.isFullVersion()) {
            // The view tag must hold a Long list item id, or the cast throws.
            startActionMode((long)view.getTag());
            return true;
        }
        return false;
    }

    /**
     * Fills the Contextual Action Bar Menu with menu items as described by the R.menu.menu_session_list_action
     * resource. Unavailable menu items are set to invisible.
     *
     * @param inflater The Menu inflater from ActionMode.getMenuInflater().
     * @param menu     The Menu to fill.
     * @param listItem The List Item the action mode was created for.
     * @return Whether or not the menu was filled.
     */
    @Override
    public boolean onCreateActionModeMenu(MenuInflater inflater, Menu menu, ListItem listItem) {
        inflater.inflate(R.menu.menu_session_list_action, menu);
        // This cast assumes the action mode is only started for Session rows.
        Session session = (Session) listItem;
        SharedApplication.setMenuItemVisible(menu, R.id.menu_save, SessionHelper.canSaveSession(session));
        SharedApplication.setMenuItemVisible(menu, R.id.menu_restore, SessionHelper.canRestoreSession(session));
        SharedApplication.setMenuItemVisible(menu, R.id.menu_copy, SessionHelper.canCopySession());
        SharedApplication.setMenuItemVisible(menu, R.id.menu_rename, SessionHelper.canRenameSession());
        SharedApplication.setMenuItemVisible(menu, R.id.menu_delete, SessionHelper.canDeleteSession());
        return super.onCreateActionModeMenu(inflater, menu, listItem);
    }

    /**
     * Reacts to the user pressing a Contextual Action Bar menu item by showing the save, restore,
     * copy, rename or delete dialog for the selected session.
     *
     * @param actionMode The ActionMode in use.
     * @param menuItem   The clicked menu option.
     * @param listItem   The selected List Item.
     * @return Whether or not the click was handled internally in this fragment or not.
     */
    @Override
    public boolean onActionModeItemClicked(ActionMode actionMode, MenuItem menuItem, ListItem listItem) {
        if(listItem instanceof Session) {
            if(menuItem.getItemId() == R.id.menu_save) {
                SessionHelper.showSaveSessionDialog((Session)listItem);
                return true;
            } else if(menuItem.getItemId() == R.id.menu_restore) {
                SessionHelper.showRestoreSessionDialog((Session)listItem);
                return true;
            } else if (menuItem.getItemId() == R.id.menu_copy) {
                SessionHelper.showCopySessionDialog((Session)listItem);
                return true;
            } else if(menuItem.getItemId() == R.id.menu_rename) {
                SessionHelper.showRenameSessionDialog((Session)listItem);
                return true;
            } else if(menuItem.getItemId() == R.id.menu_delete) {
                SessionHelper.showDeleteSessionDialog((Session)listItem);
                return true;
            }
        }
        return super.onActionModeItemClicked(actionMode, menuItem, listItem);
    }

    /**
     * {@inheritDoc}
     * If a new sort order was selected, the sort order will be saved to Settings and the activity
     * will be re-created so the list of sessions is loaded with the new sort order.
     *
     * @param property The property the picker dialog was showing values for.
     * @param selected The selected index.
     * @param delta The second value passed by the picker.
     */
    @Override
    public void onPickerSelected(Property property, int selected, int delta) {
        if(property.getPropertyType() == PropertyType.SortOrder) {
            SortOrder newOrder = SortOrder.fromInt(selected);
            // A null from fromInt or an unchanged order does nothing, so the activity is not
            // recreated needlessly.
            if(newOrder != null && newOrder != Settings.getInstance().getSessionSortOrder()) {
                Settings.getInstance().setSessionSortOrder(newOrder);
                // Recreating the activity reloads the list in the new order and refreshes the drag
                // setting.
                SharedApplication.getActivity().recreate();
            }
        }
    }

    /**
     * {@inheritDoc}
     * Drag and drop is only allowed if the sort order is user defined.
     *
     * @return Is drag and drop allowed?
     */
    @Override
    protected boolean isDragEnabled() {
        // Dragging under another sort order would be overridden by that order, so it is allowed
        // only for the user defined order.
        return Settings.getInstance().getSessionSortOrder() == SortOrder.UserDefined;
    }

    @Override
    public void onDragCompleted(ListItem listItem, int oldPosition, int newPosition) {
        if(listItem instanceof Session) {
            // The sequence numbers of all sessions are rewritten from the adapter's current order
            // after a drop.
            SessionHelper.refreshSequenceNo(mListAdapter.getListItems());
        }
    }

    /**
     * No navigation icon is displayed for the session list.
     */
    @Override
    protected Drawable getToolbarNavigationIcon() {
        return null;
    }
}
