/*
 * Binds a SwitchCompat to a list item: the listener is detached while the checked state is set
 * from the item, so that setting it does not fire the listener, and the item is stored as the
 * switch's tag for the listener to read.
 */
package dk.velvatec.bct.shared.helpers;

import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import dk.velvatec.bct.shared.model.ListItem;

public class SwitchHelper {

    public static void setupSwitch(SwitchCompat switchCompat, ListItem listItem, CompoundButton.OnCheckedChangeListener listener) {
        switchCompat.setOnCheckedChangeListener(null);
        // The item's detail must be a Boolean; anything else fails at the cast.
        switchCompat.setChecked((boolean) listItem.getListItemDetail());
        switchCompat.setTag(listItem);
        switchCompat.setOnCheckedChangeListener(listener);
    }
}
