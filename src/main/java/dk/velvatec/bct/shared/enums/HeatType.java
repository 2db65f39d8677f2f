/*
 * Two heat types, same songs and random songs, stored as codes 0 and 1, with localized labels and
 * picker entries.
 */
package dk.velvatec.bct.shared.enums;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.views.PickerItem;

import java.util.ArrayList;

public enum HeatType {
    SameSongs(0),
    RandomSongs(1);

    private int mHeatType;

    private HeatType(int heatType) {
        mHeatType = heatType;
    }

    public int getInt() {
        return mHeatType;
    }

    /**
     * Any code other than 0 or 1 returns null.
     */
    public static HeatType fromInt(int heatType) {
        switch (heatType) {
            case 0:
                return SameSongs;
            case 1:
                return RandomSongs;
            default:
                return null;
        }
    }

    /**
     * Labels need the application context that is set in onCreate.
     */
    public String getText() {
        switch (this) {
            case SameSongs:
                return SharedApplication.getContext().getString(R.string.same_songs);
            case RandomSongs:
                return SharedApplication.getContext().getString(R.string.random_songs);
            default:
                return null;
        }
    }

    /**
     * Yields SameSongs and then RandomSongs, each paired with its code.
     */
    public static ArrayList<PickerItem> getPickerItems() {
        ArrayList<PickerItem> pickerItems = new ArrayList<>();

        for (HeatType heatType : HeatType.values()) {
            pickerItems.add(new PickerItem(heatType.getInt(), heatType.getText()));
        }

        return pickerItems;
    }
}
