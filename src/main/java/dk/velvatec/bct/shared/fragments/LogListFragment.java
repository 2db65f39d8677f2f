/*
 * Lists every stored log and opens a LogFragment for the tapped one. The list is reloaded from the
 * database on DatabaseRestored settings changes, on Added or Cleared log changes, and on start
 * when NotificationCenter has flagged a reload. A deletion removes one row and a note change
 * refreshes one row in place. The toolbar offers clearing the log, and each long-pressed log gets
 * note and delete actions.
 */
package dk.velvatec.bct.shared.fragments;

import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.LogAction;
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.LogHelper;
import dk.velvatec.bct.shared.interfaces.LogChangedListener;
import dk.velvatec.bct.shared.interfaces.SettingsChangedListener;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Log;

import java.util.ArrayList;

public class LogListFragment extends ListFragment implements SettingsChangedListener, LogChangedListener {
	
	/* ************ */
	/* Get methods  */
	/* ************ */
	
	public static LogListFragment newInstance() {
		return new LogListFragment();
	}
	
	
	/* *************************************** */
	/* List items and on list item click action */
	/* *************************************** */
	
	@Override
	protected ArrayList<ListItem> getListItems() {
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		listItems.addAll(SharedApplication.getDBHelper().getLogList());
		return listItems;
	}
	
	@Override
	public void onListItemClick(ListItem listItemClicked) {
		super.onListItemClick(listItemClicked);
		// The cast relies on the adapter holding only entries from the database log list built in
		// getListItems().
		Log logClicked = (Log) listItemClicked;
		getSharedActivity().pushFragment(this, LogFragment.newInstance(logClicked));
	}
	
	


	/* ********************************************************************** */
	/* NotificationCenter on start and broadcast settings and log listeners   */
	/* ********************************************************************** */
	
	@Override
	public void onStart() {
		// A pending reload flag is consumed here, before super.onStart, so the list is rebuilt
		// once and the flag is reset for the next start.
		if (NotificationCenter.isReloadLogListOnNextStart()) {
			mListAdapter.setListItems(getListItems());
			NotificationCenter.setReloadLogListOnNextStart(false);
		}
		super.onStart();
	}
	
	@Override
	public void settingsChanged(SettingsAction settingsAction) {
		// Listeners may fire before onCreate has built the adapter, in which case nothing is done;
		// onCreate later reads fresh items anyway.
		if (mListAdapter == null) return;
		switch (settingsAction) {
			case DatabaseRestored:
				mListAdapter.setListItems(getListItems());
				break;
		}
	}
	
	@Override
	public void logChanged(LogAction logAction, Log log) {
		if (mListAdapter == null) return;
		// Added and Cleared rebuild the whole list, Deleted removes only the log's row by its list
		// item id, and NoteChanged redraws that one row; any action not listed is ignored.
		switch (logAction) {
			case Added:
				mListAdapter.setListItems(getListItems());
				break;
			case Cleared:
				mListAdapter.setListItems(getListItems());
				break;
			case Deleted:
				mListAdapter.removeListItemById(log.getListItemId());
				break;
			case NoteChanged:
				mListAdapter.refreshListItem(log);
				break;
		}
	}
	
	
	/* ************************************************ */
	/* Toolbar and on toolbar menu item click           */						
	/* ************************************************ */
	
	@Override
	public String getToolbarTitle() {
		return getString(R.string.log);
	}
	
	@Override
	public Menu getToolbarMenu(Toolbar toolbar) {
		toolbar.inflateMenu(R.menu.menu_log_list);
		// Clear is hidden, not merely disabled, when LogHelper reports that the log cannot be
		// cleared.
		SharedApplication.setMenuItemVisible(toolbar.getMenu(), R.id.menu_clear, LogHelper.canClearLog());
		return super.getToolbarMenu(toolbar);
	}
	
	/**
	 * This is a top-level list, so no back arrow is shown.
	 */
	@Override
	protected Drawable getToolbarNavigationIcon() { return null; }
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_clear) {
			// Clearing goes through LogHelper's dialog rather than happening directly here.
			LogHelper.showClearLogDialog();
			return true;
	    }
	    return super.onMenuItemClick(item);
    }
	
	@Override
	public CharSequence getHelpMessage() {
		return HelpHelper.getHelpMessageForLogList();
	}

	
	/* ************************************** */
	/* Action mode callbacks                  */						
	/* ************************************** */
	
	@Override
	public boolean onCreateActionModeMenu(MenuInflater inflater, Menu menu, ListItem listItem) {
		// The note and delete items are enabled or disabled by LogHelper before the base sets help
		// visibility and decides whether the mode opens.
		inflater.inflate(R.menu.menu_log_list_action, menu);
		SharedApplication.setMenuItemEnabled(menu, R.id.menu_note, LogHelper.canShowLogNote());
		SharedApplication.setMenuItemEnabled(menu, R.id.menu_delete, LogHelper.canDeleteLog());
		return super.onCreateActionModeMenu(inflater, menu, listItem);
	}
	
	public boolean onActionModeItemClicked(ActionMode mode, MenuItem item, ListItem listItem) {
		// Returning true for note or delete makes the callback end the action mode; anything else,
		// including help, falls through to the base.
		if (listItem instanceof Log) {
			if (item.getItemId() == R.id.menu_note) {
				LogHelper.showLogNote((Log) listItem);
				return true;
			} else if (item.getItemId() == R.id.menu_delete) {
				LogHelper.deleteLog((Log) listItem);
				return true;
			}
		}
		return super.onActionModeItemClicked(mode, item, listItem);
	}

}
