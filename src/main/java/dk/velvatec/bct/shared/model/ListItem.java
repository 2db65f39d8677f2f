/*
 * Base row model for list adapters, with neutral defaults: no text, id 0, layout 0, clickable and
 * long-clickable, not editable or default, and an empty help message. Subclasses override only
 * what their row shows.
 */
package dk.velvatec.bct.shared.model;

import dk.velvatec.bct.shared.fragments.ListFragment;

public class ListItem {
    private boolean mIsSelected = false;

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    public String getHeadlineLeft() {
        return null;
    }

    public String getHeadlineRight() {
        return null;
    }

    public CharSequence getSublinesLeft() {
        return null;
    }

    public String getSublinesRight() {
        return null;
    }

    public Object getListItemDetail() {
        return null;
    }

    public long getListItemId() {
        return 0;
    }

    public boolean isClickable() {
        return true;
    }

    public boolean isLongClickable() {
        return true;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isDefault() {
        return false;
    }

    public int getListItemLayout() {
        return 0;
    }

    public String getHelpTitle(ListFragment fragment) {
        // Falls back to the left headline, so a subclass overriding only getHeadlineLeft still
        // gets a help title; the result is null if neither method is overridden.
        return getHeadlineLeft();
    }

    public CharSequence getHelpMessage(ListFragment fragment) {
        return "";
    }
}
