package dk.velvatec.bct.shared.model;

import android.widget.Filter;

import dk.velvatec.bct.shared.adapters.ListAdapter;

import java.util.ArrayList;

/**
 * Keeps the full list and fills a new filtered list on each filtering run.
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
        // Each run fills a new list, so the list that the adapter reads is never changed off the
        // UI thread.
        mFilteredListItems = new ArrayList<>();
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
        // Passes this run's own list; the field may already hold a later run's list.
        mListAdapter.setFilteredListItems((ArrayList<ListItem>) results.values);
    }
}
