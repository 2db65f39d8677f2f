/*
 * Non-clickable section header row whose list id derives from its section number.
 */
package dk.velvatec.bct.shared.model;

import dk.velvatec.bct.shared.R;

public class Header extends ListItem {
    private int mSection;

    public Header(int section) {
        mSection = section;
    }

    @Override
    public long getListItemId() {
        // Section 2 gives id 2000; the product is computed as an int before widening to long.
        return mSection * 1000;
    }

    @Override
    public int getListItemLayout() {
        return R.layout.listitem_header;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isLongClickable() {
        return false;
    }
}
