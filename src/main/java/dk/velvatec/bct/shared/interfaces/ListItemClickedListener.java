/*
 * Callback handed the ListItem that was clicked in a list.
 */
package dk.velvatec.bct.shared.interfaces;

import dk.velvatec.bct.shared.model.ListItem;

public interface ListItemClickedListener {
    void onListItemClick(ListItem listItem);
}
