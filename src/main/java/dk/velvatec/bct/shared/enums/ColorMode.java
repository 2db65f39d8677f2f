/*
 * Defines the three color modes with codes 0 to 2, localized labels and picker entries;
 * SharedApplication.isDarkMode switches on the stored value.
 */
package dk.velvatec.bct.shared.enums;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.views.PickerItem;

import java.util.ArrayList;

public enum ColorMode {
    System(0),
    Light(1),
    Dark(2);

    private int mColorMode;

    private ColorMode(int colorMode) {
        mColorMode = colorMode;
    }

    public int getInt() {
        return mColorMode;
    }

    /**
     * Any code other than 0, 1 or 2 returns null.
     */
    public static ColorMode fromInt(int colorMode) {
        switch (colorMode) {
            case 0:
                return ColorMode.System;
            case 1:
                return ColorMode.Light;
            case 2:
                return ColorMode.Dark;
            default:
                return null;
        }
    }

    /**
     * Labels need the application context that is set in onCreate.
     */
    public String getText() {
        switch (this) {
            case System:
                return SharedApplication.getContext().getString(R.string.system);
            case Light:
                return SharedApplication.getContext().getString(R.string.light);
            case Dark:
                return SharedApplication.getContext().getString(R.string.dark);
            default:
                return null;
        }
    }

    /**
     * Gives one entry per mode in declaration order: System, Light, Dark.
     */
    public static ArrayList<PickerItem> getPickerItems() {
        ArrayList<PickerItem> pickerItems = new ArrayList<>();

        for (ColorMode colorMode : ColorMode.values()) {
            pickerItems.add(new PickerItem(colorMode.getInt(), colorMode.getText()));
        }

        return pickerItems;
    }
}
