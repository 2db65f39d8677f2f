/*
 * Base for the app's list screens: it builds a ListAdapter from the subclass's getListItems() in
 * onCreate, binds it to a DragListView and fills the toolbar from overridable hooks for title,
 * subtitle, menu, navigation icon and help. Long clicks and drag starts select an item and start a
 * shared action mode, whose menu and item clicks are delegated to onCreateActionModeMenu and
 * onActionModeItemClicked. Switch toggles, list clicks and completed drags arrive through hooks
 * that subclasses override. The first fully visible row is remembered in onPause and restored in
 * onResume.
 */
package dk.velvatec.bct.shared.fragments;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.tabs.TabLayout;
import com.woxthebox.draglistview.DragListView;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.adapters.ListAdapter;
import dk.velvatec.bct.shared.app.SharedActivity;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.interfaces.ListItemClickedListener;
import dk.velvatec.bct.shared.interfaces.PickerSelectedListener;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Property;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.views.AlertDialog;

import java.util.ArrayList;

public abstract class ListFragment extends DialogFragment implements Toolbar.OnMenuItemClickListener, CompoundButton.OnCheckedChangeListener, ListItemClickedListener, View.OnCreateContextMenuListener, PickerSelectedListener, View.OnLongClickListener, DragListView.DragListListener {
	
	/* ************ */
	/* Layout views */
	/* ************ */

	Toolbar			mToolbar;
	TabLayout		mTabLayout;
	DragListView	mDragListView;
	
	
	/* *********************** */
	/* Drag and drop variables */
	/* *********************** */
	
	private int mDragStartPosition = -1;
	/**
	 * Set when a drag starts so that onItemDragEnded can report the dragged item;
	 * mDragStartPosition is -1 before any drag and again after a drag that moved.
	 */
	private ListItem mDragItem;
	
	
	/* ************************ */
	/* List adapter and actions */
	/* ************************ */
	
	protected ListAdapter mListAdapter;
	/**
	 * The callbacks always act on the adapter's selected item, which is why startActionMode
	 * selects a position before it starts the mode.
	 */
	protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Refuses to open without a selection; if the subclass menu ends up with no visible
			// items, the selection is cleared too, so no row stays highlighted without a mode.
			if (mListAdapter.getSelectedListItem() == null) return false;
			boolean result = onCreateActionModeMenu(mode.getMenuInflater(), menu, mListAdapter.getSelectedListItem());
			if (!result) {
				mListAdapter.clearSelection();
			}
			return result;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Forces every action item into the bar instead of the overflow menu.
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Only a true from the subclass handler ends the mode; the base handler returns false
			// after showing help, so the mode stays open.
			if (onActionModeItemClicked(mode, item, mListAdapter.getSelectedListItem())) {
				SharedApplication.stopActionMode();
				return true;
			}
			return false;
		}

		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the mode ends, clearing both the selection and the shared reference so
			// that startActionMode can start a new mode.
			mListAdapter.clearSelection();
			SharedApplication.setActionMode(null);
		}
		
	};
	
	
	/* *************** */
	/* List view state */
	/* *************** */
	
	private int mFirstVisiblePosition;
	
	
	/* ************************ */
	/* Base class specific areas */
	/* ************************ */
	
	// Get stuff
	public SharedActivity getSharedActivity() { return (SharedActivity) getActivity(); }
	/**
	 * Subclasses may return another layout; the list calls here check mDragListView for null, so a
	 * layout without R.id.recyclerview still works.
	 */
	protected int getLayout() { return R.layout.list_fragment; }
	
	// Layout and view life cycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter is built before super.onCreate and before any view exists, so whatever
		// getListItems() reads must be ready before this runs, as LogFragment does with its log.
		mListAdapter = new ListAdapter(getListItems(), isDragEnabled(), this, this, this);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Light dialog theme without title on Lollipop or higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_Alert);
		}
	}
	
	/**
	 * The toolbar is filled here, after the view lookups, because updateToolbar does nothing while
	 * mToolbar is null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayout(), container, false);
		mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		mTabLayout = view.findViewById(R.id.tab_layout);
		
		mDragListView = view.findViewById(R.id.recyclerview);
		if (mDragListView != null) {
			mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
			mDragListView.setDragListListener(this);
			mDragListView.setDragEnabled(isDragEnabled());
			mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
			mDragListView.setAdapter(mListAdapter, true);
			mDragListView.setCanDragHorizontally(false);
		}
		updateToolbar();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Scrolls back to the row saved in onPause; on the first resume the value is 0, the top of
		// the list.
		if (mDragListView != null) {
			mDragListView.getRecyclerView().getLayoutManager().scrollToPosition(mFirstVisiblePosition);
		}
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // Stores the first completely visible row, which the layout manager reports as -1 when no
	    // row is fully shown.
	    if (mDragListView != null) {
	    	LinearLayoutManager llm = (LinearLayoutManager) mDragListView.getRecyclerView().getLayoutManager();
	    	mFirstVisiblePosition = llm.findFirstCompletelyVisibleItemPosition();
	    }
	}
	
	protected boolean isDragEnabled() {
		return false;
	}
	
	protected ArrayList<ListItem> getListItems() {
		return new ArrayList<ListItem>();
	}
	
	// Drag list implementation
	public void onItemDragStarted(int startPosition) {
		// A drag begins as a selection: the item at the start position gets the action mode, and
		// the start position is kept to tell a real move from a press.
		startActionMode(mListAdapter.getItemId(startPosition));
		mDragStartPosition = startPosition;
		mDragItem = mListAdapter.getItemAtPosition(startPosition);
	}
	
	public void onItemDragging(int itemPosition, float x, float y) {
		// As soon as the item leaves its start row the action mode closes, so a long press without
		// moving keeps the mode open.
		if (itemPosition != mDragStartPosition) {
			SharedApplication.stopActionMode();
		}
	}
	
	public void onItemDragEnded(int fromPosition, int toPosition) {
		// A drop on the start row is not a move, so onDragCompleted is skipped; for example, 3 to
		// 3 does nothing, while 3 to 5 reports the item taken at 3.
		if (fromPosition == toPosition) {
			return;
		}
		onDragCompleted(mDragItem, fromPosition, toPosition);
		mDragStartPosition = -1;
	}
	
	public void onDragCompleted(ListItem item, int fromPosition, int toPosition) {}
	
	// Switch change
	public final void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
		// Only switches tagged with a ListItem are handled, and a Property tag also gets the new
		// value stored before the subclass hook runs; the method is final, so that write always
		// happens.
		if (switchView.getTag() instanceof ListItem) {
			if (switchView.getTag() instanceof Property) {
				((Property) switchView.getTag()).setValue(isChecked);
			}
			onSwitchToggled((ListItem) switchView.getTag(), isChecked);
		}
	}
	public void onSwitchToggled(ListItem switchListItem, boolean isChecked) {}
	
	/**
	 * Any click ends a running action mode and drops the selection; subclasses call this first and
	 * then navigate.
	 */
	@Override
	public void onListItemClick(ListItem listItemClicked) {
		SharedApplication.stopActionMode();
		mListAdapter.clearSelection();
	}
	
	// Base class specific methods
	public void scrollToPosition(int position) {
		if (mDragListView != null) {
			mDragListView.getRecyclerView().scrollToPosition(position);
		}
	}
	
	// Toolbar area
	public void updateToolbar() {
		// The menu is cleared before getToolbarMenu adds its items again, so repeated calls do not
		// stack duplicate entries.
		if (mToolbar != null) {
			mToolbar.setTitle(getToolbarTitle());
			mToolbar.setSubtitle(getToolbarSubTitle());
			mToolbar.getMenu().clear();
			getToolbarMenu(mToolbar);
			mToolbar.setNavigationIcon(getToolbarNavigationIcon());
			mToolbar.setOnMenuItemClickListener(this);
			mToolbar.setNavigationOnClickListener(getToolbarNavigationOnClickListener(this));
		}
	}
	
	protected String getToolbarTitle() { return ""; }
	protected String getToolbarSubTitle() { return null; }
	/**
	 * Subclasses inflate their menu and then call this, so the help item's visibility follows the
	 * ShowHelp setting and every item shows in the bar.
	 */
	protected Menu getToolbarMenu(Toolbar toolbar) { 
		Menu menu = toolbar.getMenu();
		if (menu.findItem(R.id.menu_help) != null) {
			SharedApplication.setMenuItemVisible(menu, R.id.menu_help, Settings.getInstance().isShowHelp());
		}
		for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
		return menu;
	}
	protected Drawable getToolbarNavigationIcon() {
		if (getSharedActivity() != null) {
			return (ContextCompat.getDrawable(getSharedActivity(), R.drawable.ic_action_back_dark));
		}
		return null;
	}
	/**
	 * The fragment is passed in because, inside the anonymous listener, this refers to the
	 * listener and not to the fragment.
	 */
	protected View.OnClickListener getToolbarNavigationOnClickListener(final ListFragment fragment) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSharedActivity().popFragment(fragment);
			}
		};
	}
	
	/**
	 * android.R.id.home pops this fragment just as the navigation button does; menu_help shows
	 * getHelpTitle() and getHelpMessage(), which default to the toolbar title and an empty text.
	 */
	public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
			getSharedActivity().popFragment(this);
			return true;
        } else if (item.getItemId() == R.id.menu_help) {
			new AlertDialog(getHelpTitle(), getHelpMessage()).show();
			return true;
	    }
        return false;
	}
	
	public String getHelpTitle() {
		return getToolbarTitle();
	}
	
	public CharSequence getHelpMessage() {
		return "";
	}
	
	/**
	 * Base screens do not consume the back press; a subclass returns true once it handles back
	 * itself.
	 */
	public boolean onBackPressed() {
		return false;
	}
	
	// Base class methods
	public void startActionMode(long listItemId) {
		// Only one action mode can run at a time: while one is running, a new long press or drag
		// does not change the selection.
		if (SharedApplication.getActionMode() != null) return;
		mListAdapter.selectPosition(mListAdapter.getListItemPosition(listItemId));
		SharedApplication.startActionMode(mActionModeCallback);
	}
	
	@Override
	public boolean onLongClick(View view) {
		// The long-pressed view's tag must hold the item's id as a Long; that id is turned into a
		// position before the row is selected.
		startActionMode((Long) view.getTag());
		return true;
	}
	
	@Override
	public void onPickerSelected(Property property, int newItemId, int newPosition) {}
	
	/**
	 * Subclasses inflate their items and then call this; returning false when nothing is visible
	 * makes onCreateActionMode clear the selection and not open.
	 */
	public boolean onCreateActionModeMenu(MenuInflater inflater, Menu menu, ListItem listItem) {
		SharedApplication.setMenuItemVisible(menu, R.id.menu_help, Settings.getInstance().isShowHelp());
		return menu.hasVisibleItems();
	}
	
	public boolean onActionModeItemClicked(ActionMode mode, MenuItem item, ListItem listItem) {
		// Shows help for the selected item but returns false, so using help leaves the action mode
		// open.
		if (item.getItemId() == R.id.menu_help && listItem != null) {
			new AlertDialog(listItem.getHelpTitle(this), listItem.getHelpMessage(this)).show();
		}
		return false;
	}
	
}
