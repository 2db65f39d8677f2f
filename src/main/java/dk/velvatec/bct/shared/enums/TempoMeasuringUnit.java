/*
 * Lists the two tempo units, stored as 0 for MPM and 1 for BPM, and gives each a localized label
 * and a builder of picker rows for choosing between them.
 */
package dk.velvatec.bct.shared.enums;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.views.PickerItem;

import java.util.ArrayList;

public enum TempoMeasuringUnit {
	
	MPM(0),
	BPM(1);
	
	private int mMeasuringUnit;
	
	private TempoMeasuringUnit(int measuringUnit) {
		this.mMeasuringUnit = measuringUnit;
	}
	
	public int getInt() {
		return mMeasuringUnit;
	}
	
	/**
	 * Returns null for anything but 0 or 1; for example, a stored value of 2 gives null.
	 */
	public static TempoMeasuringUnit fromInt(int measuringUnitInt) {
		switch (measuringUnitInt) {
			case 0: return MPM;
			case 1: return BPM;
			default: return null;
		}
	}

	public String getText() {
		switch (this) {
			case MPM: return SharedApplication.getContext().getString(R.string.mpm);
			case BPM: return SharedApplication.getContext().getString(R.string.bpm);
		}
		return null;
	}
	
	/**
	 * Rows follow declaration order, so MPM comes first, and each row pairs getInt() with
	 * getText().
	 */
	public static ArrayList<PickerItem> getPickerItems() {
		ArrayList<PickerItem> pickerItems = new ArrayList<PickerItem>();
		for (TempoMeasuringUnit measuringUnit : values()) {
			pickerItems.add(new PickerItem(measuringUnit.getInt(), measuringUnit.getText()));
		}
		return pickerItems;
	}

}
