/*
 * Shows the steps of one stored log as a list, loading the log by id from the database so the
 * screen can be rebuilt after recreation. Tapping a step with more than one song opens its
 * LogStepFragment. The toolbar shows the session name as title and the log date as subtitle, and
 * offers the log's note and deletion, each enabled as LogHelper allows.
 */
package dk.velvatec.bct.shared.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.LogHelper;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Log;
import dk.velvatec.bct.shared.model.LogStep;

import java.util.ArrayList;

public class LogFragment extends ListFragment {
	
	/* ************ */
	/* Model values */
	/* ************ */
	
	private Log mLog;

	
	/* ************/
	/* Get stuff  */
	/* ************/
	
	public static LogFragment newInstance(Log log) {
		// Only the id travels in the arguments; onCreate reloads the Log from the database.
		LogFragment fragment = new LogFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("LogId", log.getId());
		fragment.setArguments(bundle);
		return fragment;
	}
	
	
	/* ***********************************/
	/* Possible onCreate and onSaveState */
	/* ***********************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mLog must be loaded before super.onCreate, which calls getListItems() and so reads mLog;
		// saved state takes precedence over the arguments.
		if (savedInstanceState != null) {
			mLog = SharedApplication.getDBHelper().getLogById(savedInstanceState.getLong("LogId"));
		} else if (getArguments() != null) {
			mLog = SharedApplication.getDBHelper().getLogById(getArguments().getLong("LogId"));
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the id under the same key the arguments use, so onCreate reads both sources the
		// same way.
		outState.putLong("LogId", mLog.getId());
		super.onSaveInstanceState(outState);
	}
	
	
	/* ************************************************************** */
	/* List items, on back pressed and on list item click             */
	/* ************************************************************** */
	
	@Override
	public boolean onBackPressed() {
		// Back always leaves this screen by popping it, and the press is reported as handled.
		getSharedActivity().popFragment(this);
		return true;
	}

	@Override
	protected ArrayList<ListItem> getListItems() {
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		listItems.addAll(SharedApplication.getDBHelper().getLogStepsForLog(mLog.getId()));
		return listItems;
	}
	
	@Override
	public void onListItemClick(ListItem listItemClicked) {
		super.onListItemClick(listItemClicked);
		if (!(listItemClicked instanceof LogStep)) return;
		LogStep logStep = (LogStep) listItemClicked;
		// Steps with zero or one song open nothing; for example, a step with two songs pushes its
		// detail screen.
		if (logStep.getLogSongs().size() <= 1) return;
		getSharedActivity().pushFragment(this, LogStepFragment.newInstance(logStep.getId()));
	}
	
	
	/* ************************* */
	/* Toolbar and help messages */
	/* ************************* */
	
	@Override
	public String getToolbarTitle() {
		return mLog.getSessionName();
	}

	@Override
	public String getToolbarSubTitle() {
		// Without a loaded log, the base subtitle, null, is used.
		if (mLog != null) {
			return (SharedApplication.getDateString(mLog.getLogDate()));
		}
		return super.getToolbarSubTitle();
	}
	
	@Override
	public Menu getToolbarMenu(Toolbar toolbar) {
		// Inflates first, then lets the base set the help item's visibility and show every item in
		// the bar.
		toolbar.inflateMenu(R.menu.menu_log);
		Menu menu = toolbar.getMenu();
		SharedApplication.setMenuItemEnabled(menu, R.id.menu_note, LogHelper.canShowLogNote());
		SharedApplication.setMenuItemEnabled(menu, R.id.menu_delete, LogHelper.canDeleteLog());
		return super.getToolbarMenu(toolbar);
	}
	
	@Override
	protected Drawable getToolbarNavigationIcon() {
		// In the master-detail layout no back arrow is shown.
		if (getSharedActivity().isMasterDetail()) { return null; }
		return super.getToolbarNavigationIcon();
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_note) {
	        getSharedActivity().pushDialogFragment(LogNoteFragment.newInstance(mLog));
			return true;
	    } else if (item.getItemId() == R.id.menu_delete) {
			// The screen is popped after deletion so that it no longer shows the removed log.
			LogHelper.deleteLog(mLog);
			getSharedActivity().popFragment(this);
			return true;
	    }
	    return super.onMenuItemClick(item);
    }
	
	@Override
	public CharSequence getHelpMessage() {
		return HelpHelper.getHelpMessageForLog();
	}

}
