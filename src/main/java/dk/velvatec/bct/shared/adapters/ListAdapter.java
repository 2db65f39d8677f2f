package dk.velvatec.bct.shared.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.woxthebox.draglistview.DragItemAdapter;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.helpers.SwitchHelper;
import dk.velvatec.bct.shared.interfaces.ListItemClickedListener;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.ListItemFilter;

import java.util.ArrayList;

/**
 * Adapter for the RecyclerView. Defines how a list item should be shown, and defines what should
 * be done when an action is triggered from a list item (like click events)
 */
public class ListAdapter extends DragItemAdapter<ListItem, ListAdapter.ViewHolder> {

    // Private variables for internal use
    private ArrayList<ListItem> mListItems;
    private ArrayList<ListItem> mFilteredListItems;
    private ListItem mSelectedItem;
    private ListItemFilter mFilter;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    
    // Interface actions
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    private final ListItemClickedListener mOnListItemClickedListener;
    private final View.OnLongClickListener mOnLongClickListener;

    /**
     * Constructor for the adapter. Set up all required listeners
     *
     * @param listItems The array-list of items to display
     * @param dragOnLongPress Whether a long-press should start the drag (true), or a press on the grab-handle (false)
     * @param onCheckedChangeListener What to do when a switch is toggled
     * @param onListItemClickedListener What to do when an item is clicked
     * @param onLongClickListener What to do when an item is long-pressed
     */
    public ListAdapter(ArrayList<ListItem> listItems,
                       boolean dragOnLongPress,
                       CompoundButton.OnCheckedChangeListener onCheckedChangeListener,
                       ListItemClickedListener onListItemClickedListener,
                       View.OnLongClickListener onLongClickListener) {
        mListItems = listItems;
        mGrabHandleId = R.id.listitem;
        mDragOnLongPress = dragOnLongPress;
        // Stable ids come from getUniqueItemId, so each item id must be unique within the shown
        // list or drag and change animations can pair the wrong rows.
        setHasStableIds(true);
        // The filtered list starts as the same object as the full list, so until the filter
        // publishes a new list, inserts and removals made through the filtered list also change
        // the full list.
        mFilteredListItems = listItems;
        mOnCheckedChangeListener = onCheckedChangeListener;
        mOnListItemClickedListener = onListItemClickedListener;
        mOnLongClickListener = onLongClickListener;
        // The filter is built from the full list and hands its result back through
        // setFilteredListItems, which swaps the list this adapter reads from.
        mFilter = new ListItemFilter(mListItems, this);
        setItemList(listItems);
    }

    /**
     * Send an update to the filter. This will show a filtered version of the list
     * @param filter The query to filter the list items with
     */
    public void filterList(String filter) {
        mFilter.filter(filter);
    }

    /**
     * Inflates the layout for a list item and wraps it in a viewholder
     *
     * @param parent The parent view
     * @param layoutId The layout for the item, type must match the implementation of
     *                 the {@link ListItem} interface
     * @return The new viewholder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Called for each list item that is shown. Sets up and initializes all views
     * for the list item
     *
     * @param holder The viewholder to view
     * @param position The position of the item
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Positions always index the filtered list, never the full one, so a position is only
        // valid until the filter publishes a new result.
        holder.mItem = mFilteredListItems.get(position);
        if (holder.mHeadlineLeftView != null)
            holder.mHeadlineLeftView.setText(holder.mItem.getHeadlineLeft());
        if (holder.mHeadlineRightView != null) {
            holder.mHeadlineRightView.setText(holder.mItem.getHeadlineRight());
            if (holder.mItem.isEditable()) {
                holder.mHeadlineRightView.setTextColor(ContextCompat.getColor(SharedApplication.getContext(), holder.mItem.isDefault() ? R.color.colorAccent : R.color.colorPrimary));
            } else {
                holder.mHeadlineRightView.setTextColor(ContextCompat.getColor(SharedApplication.getContext(), R.color.colorReadonly));
            }
        }
        if (holder.mSublinesLeftView != null)
            holder.mSublinesLeftView.setText(holder.mItem.getSublinesLeft());
        if (holder.mSublinesRightView != null)
            holder.mSublinesRightView.setText(holder.mItem.getSublinesRight());
        if (holder.mSwitchView != null)
            SwitchHelper.setupSwitch(holder.mSwitchView,
                    holder.mItem,
                    mOnCheckedChangeListener);

        // The image button is only shown or hidden when the item detail is a Boolean; for any
        // other detail type the button keeps whatever visibility its layout or a recycled row left
        // it with.
        if (holder.mImageButton != null && holder.mItem.getListItemDetail() instanceof Boolean) {
            holder.mImageButton.setVisibility(
                    (boolean) holder.mItem.getListItemDetail() ?
                    View.VISIBLE : View.GONE);
        }
        // Update the item background depending on the item selection and global dark/light mode
        if (holder.mItem.isSelected()) {
            if (SharedApplication.isDarkMode()) {
                holder.mView.setBackgroundColor(ContextCompat.getColor(SharedApplication.getContext(), R.color.grey_800));
            } else {
                holder.mView.setBackgroundColor(ContextCompat.getColor(SharedApplication.getContext(), R.color.grey_200));
            }
        } else {
            if (SharedApplication.isDarkMode()) {
                holder.mView.setBackgroundColor(ContextCompat.getColor(SharedApplication.getContext(), R.color.black));
            } else {
                holder.mView.setBackgroundColor(ContextCompat.getColor(SharedApplication.getContext(), R.color.white));
            }
        }
        // Without drag on long press, the long-click listener is set or cleared here, so a
        // recycled view rebound to an item that is not long-clickable loses it.
        if (!mDragOnLongPress && holder.mItem.isLongClickable()) {
            holder.mView.setOnLongClickListener(mOnLongClickListener);
        } else if (!mDragOnLongPress) {
            holder.mView.setOnLongClickListener(null);
        }
        holder.mView.setTag(holder.mItem.getListItemId());
        holder.mView.setClickable(holder.mItem.isClickable());
        holder.mView.setFocusable(holder.mItem.isClickable());
        if (holder.mItem.isClickable()) {
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If an onListItemClickedListener has been defined, use that
                    // If not, toggle the switch of the item if it has one
                    if (mOnListItemClickedListener != null) {
                        mOnListItemClickedListener.onListItemClick(holder.mItem);
                    } else if (holder.mSwitchView != null){
                        holder.mSwitchView.setChecked(!(holder.mSwitchView.isChecked()));
                    }
                }
            });
        } else {
            // Clearing the listener matters because views are recycled and would otherwise keep
            // the click handler of a previously bound clickable item.
            holder.mView.setOnClickListener(null);
        }
    }

    /**
     * Return the defined child item layout
     *
     * @param position The position of the child item layout
     * @return The child item layout
     */
    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
        // directly.
        return mFilteredListItems.get(position).getListItemLayout();
    }

    /**
     * Return the defined child item id
     *
     * @param position The position of the child item layout
     * @return The child item id
     */
    @Override
    public long getUniqueItemId(int position) {
        return mFilteredListItems.get(position).getListItemId();
    }

    /**
     * Get the number of list items in the adapter
     *
     * @return The number of list items in the adapter
     */
    @Override
    public int getItemCount() {
        return mFilteredListItems.size();
    }

    /**
     * Set the filtered list items to the defined array-list. Then update the list. Called by the
     * {@link ListItemFilter} implementation
     * @param list The filtered array
     */
    public void setFilteredListItems(ArrayList<ListItem> list) {
        mFilteredListItems = list;
        // A whole new list has no per-item change information, so the full data set is reported as
        // changed.
        notifyDataSetChanged();
    }

    /** Get the position of the list item with the given id, or -1 if no item is found
     *
     * @param listItemId The id of the child
     * @return The position of the list item with the id, or -1 if no item is found*/
    public int getListItemPosition(long listItemId) {
        // Linear search over the filtered list; with duplicate ids the first match wins, and an
        // item hidden by the filter yields -1.
        for (int i = 0; i < mFilteredListItems.size(); i++) {
            if (mFilteredListItems.get(i).getListItemId() == listItemId) {
                return i;
            }
        }
        return -1;
    }

    /** Get the list item at a given position
     *
     * @param position The position of the child item
     * @return The list item at the given position */
    public ListItem getItemAtPosition(int position) {
        return mFilteredListItems.get(position);
    }

    /**
     * Add a list item to the list. Follow the given parameters for the index
     *
     * @param item The item to add
     * @param listItemId The id to add the item after. Nothing is added if no id is found
     */
    public void addListItemAfterListItemId(ListItem item, int listItemId) {
        int listItemIndex = getListItemPosition(listItemId);
        if (listItemIndex >= 0) {
            // Inserting goes into the filtered list only; if the filter has published its own
            // list, the full list and the filter do not see the new item until setListItems is
            // called again.
            mFilteredListItems.add(listItemIndex + 1, item);
            notifyItemInserted(listItemIndex + 1);
        }
    }

    /**
     * Remove a list item with a given id, if found
     * @param listItemId The id of the list item to be removed
     */
    public void removeListItemById(long listItemId) {
        int listItemIndex = getListItemPosition(listItemId);
        if (listItemIndex >= 0) {
            // The position is looked up a second time and the item is removed by object, so with
            // equal items the first equal one is removed, which may differ from the index that was
            // notified.
            mFilteredListItems.remove(getItemAtPosition(getListItemPosition(listItemId)));
            notifyItemRemoved(listItemIndex);
        }
    }

    /**
     * Get the position of the defined {@link ListItem}
     * @param item The list item to get the position from
     * @return The position if defined, or -1 if not found
     */
    public int getPositionForListItem(ListItem item) {
        return mFilteredListItems.indexOf(item);
    }

    /**
     * Force a list item to be refreshed
     * @param position The position of the list item to refresh
     */
    public void refreshPosition(int position) {
        // Negative positions, such as -1 from a failed lookup, are ignored.
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * Set the list items to the defined array-list. Also updates the filtered list
     * @param items The array-list of items. Might be unfiltered
     */
    public void setListItems(ArrayList<ListItem> items) {
        mListItems = items;
        // The filtered list is reset to the same object as the full list, dropping any active
        // filter result.
        mFilteredListItems = mListItems;
        // Update the filter with the unfiltered list
        mFilter.resetListItems(mListItems);
        // The drag adapter reorders its own list, so it is handed the new one too.
        setItemList(items);
    }

    /**
     * Return the array-list of the unfiltered list items
     * @return The unfiltered array list of items
     */
    public ArrayList<ListItem> getListItems() {
        return mListItems;
    }

    /**
     * Update the list item at the position of the given list item
     * @param item The list item to find in the list and to update
     */
    public void refreshListItem(ListItem item) {
        int listItemIndex = getListItemPosition(item.getListItemId());
        if (listItemIndex >= 0) {
            // The item found by id is replaced, so a changed copy with the same id takes over that
            // row.
            mFilteredListItems.set(listItemIndex, item);
            refreshPosition(listItemIndex);
        }
    }

    /**
     * Return the selected item if defined
     * @return The selected list item
     */
    public ListItem getSelectedListItem() {
        return mSelectedItem;
    }

    /**
     * Clear any selection that has been defined
     */
    public void clearSelection() {
        // Does nothing if nothing is selected, so it is safe to call repeatedly.
        if (mSelectedItem != null) {
            mSelectedItem.setSelected(false);
            refreshListItem(mSelectedItem);
            mSelectedItem = null;
        }
    }

    /**
     * Called to select the item at a given position. Clears any previous selection
     * @param position The position to select
     */
    public void selectPosition(int position) {
        // The old item is deselected and redrawn first so only one row shows as selected.
        if (mSelectedItem != null) {
            mSelectedItem.setSelected(false);
            refreshListItem(mSelectedItem);
        }

        // The position must be valid in the filtered list; an out-of-range position throws and
        // leaves the previous item deselected with no new selection.
        mSelectedItem = getItemAtPosition(position);
        mSelectedItem.setSelected(true);
        refreshListItem(mSelectedItem);
    }


    /** The (inner) viewholder class of the adapter. Contains all necessary methods and objects to
     * view the items in the adapter
     *  */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        final View mView;
        final TextView mHeadlineLeftView;
        final TextView mHeadlineRightView;
        final TextView mSublinesLeftView;
        final TextView mSublinesRightView;
        final SwitchCompat mSwitchView;
        final ImageButton mImageButton;
        ListItem mItem;

        ViewHolder(View view) {
            // The grab handle and long-press mode are read from the adapter, so they must be set
            // in the constructor before any view holder is created.
            super(view, mGrabHandleId, mDragOnLongPress);
            mView = view;

            // Each lookup may return null when the inflated layout lacks that view, and
            // onBindViewHolder skips the null views.
            mHeadlineLeftView = view.findViewById(R.id.headline_left);
            mHeadlineRightView = view.findViewById(R.id.headline_right);
            mSublinesLeftView = view.findViewById(R.id.sublines_left);
            mSublinesRightView = view.findViewById(R.id.sublines_right);
            mSwitchView = view.findViewById(R.id.switch_compat);
            mImageButton = view.findViewById(R.id.image_button);
        }
    }
}
