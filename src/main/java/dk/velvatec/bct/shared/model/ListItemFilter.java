package dk.velvatec.bct.shared.model;

import android.widget.Filter;

import dk.velvatec.bct.shared.adapters.ListAdapter;

import java.util.ArrayList;

/**
 * Keeps the full list and refills a separate filtered list on each filtering run.
 */
public class ListItemFilter extends Filter {
    private ArrayList<ListItem> mListItems;
    private ArrayList<ListItem> mFilteredListItems;

    private ListAdapter mListAdapter;

    public ListItemFilter(ArrayList<ListItem> listItems, ListAdapter listAdapter) {
        mListAdapter = listAdapter;
        resetListItems(listItems);
    }

    /**
     * Keeps a reference to the caller's list rather than a copy.
     */
    public void resetListItems(ArrayList<ListItem> listItems) {
        mListItems = listItems;
        mFilteredListItems = new ArrayList<>();
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // The same list object is cleared and refilled each run, so the adapter's copy changes
        // with it.
        mFilteredListItems.clear();
        final FilterResults results = new FilterResults();

        for (ListItem listItem : mListItems) {
            // Only the item text is lowercased, not the constraint, so the caller must pass it in
            // lower case; a null headline or subline throws NullPointerException.
            if (listItem.getHeadlineLeft().toLowerCase().contains(constraint) ||
                listItem.getSublinesLeft().toString().toLowerCase().contains(constraint)) {
                mFilteredListItems.add(listItem);
            }
        }
        results.values = mFilteredListItems;
        results.count = mFilteredListItems.size();

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Passes the stored list, not results.values, though both are the same object.
        mListAdapter.setFilteredListItems(mFilteredListItems);
    }
}
