/*
 * Maps each session sort order to a fixed integer and to a localized label, and builds picker rows
 * that pair the two, so a selected row's integer can be turned back into a constant with fromInt.
 */
package dk.velvatec.bct.shared.enums;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.views.PickerItem;

import java.util.ArrayList;

public enum SortOrder {
	
	Alphabetical(0),
	MostRecentlyStarted(1),
	UserDefined(2);
	
	private int mSortOrder;
	
	private SortOrder(int sortOrder) {
		this.mSortOrder = sortOrder;
	}
	
	public int getInt() {
		return mSortOrder;
	}
	
	/**
	 * Inverse of getInt; any integer outside 0 to 2 yields null, so callers reading stored values
	 * must handle that case.
	 */
	public static SortOrder fromInt(int sortOrderInt) {
		switch (sortOrderInt) {
			case 0: return Alphabetical;
			case 1: return MostRecentlyStarted;
			case 2: return UserDefined;
			default: return null;
		}
	}

	public String getText() {
		switch (this) {
			case Alphabetical: return SharedApplication.getContext().getString(R.string.alphabetical);
			case MostRecentlyStarted: return SharedApplication.getContext().getString(R.string.most_recently_started);
			case UserDefined: return SharedApplication.getContext().getString(R.string.user_defined);
		}
		return null;
	}
	
	/**
	 * Rows follow declaration order, and each row is built from getInt() and getText(); for
	 * example, UserDefined gives a row with 2 and its label.
	 */
	public static ArrayList<PickerItem> getPickerItems() {
		ArrayList<PickerItem> pickerItems = new ArrayList<PickerItem>();
		for (SortOrder sortOrder : values()) {
			pickerItems.add(new PickerItem(sortOrder.getInt(), sortOrder.getText()));
		}
		return pickerItems;
	}

}
