/*
 * Lists the steps of one session's sequence and lets the user open, enable or disable, reorder,
 * insert, copy and delete them. onCreate looks the session up by the id kept in the arguments or
 * saved state, and getListItems copies its sequence into the adapter. Edits go through
 * SequenceHelper or Session.save, and the element and session change callbacks then patch or
 * reload the adapter and renumber the steps with SequenceHelper.refreshSequenceNo. A template
 * picker dialog reports back through onTemplateSelected, which appends a step or inserts it where
 * mInsertAtSequenceNo points.
 */
package dk.velvatec.bct.shared.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.woxthebox.draglistview.DragListView;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.enums.TemplateMode;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.SequenceHelper;
import dk.velvatec.bct.shared.interfaces.ElementChangedListener;
import dk.velvatec.bct.shared.interfaces.SessionChangedListener;
import dk.velvatec.bct.shared.interfaces.TemplateSelectedListener;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Step;
import dk.velvatec.bct.shared.model.Template;

import java.util.ArrayList;

public class SequenceFragment extends ListFragment implements DragListView.DragListListener, SessionChangedListener,
                                                              ElementChangedListener, TemplateSelectedListener {

    /**
     * Session whose sequence is shown; it stays null if neither saved state nor arguments held an
     * id, and getListItems then yields an empty list.
     */
    private Session mSession;
    /**
     * Sequence number at which the next picked template is inserted; -1, or any value not above
     * zero, means append. The Insert action sets it, and it is reset after use and when the add
     * button opens the picker.
     */
    private int mInsertAtSequenceNo = -1;


    /**
     * Only the session id travels in the arguments, so onCreate fetches the session again with
     * Session.getById rather than keeping the passed object.
     */
    public static SequenceFragment newInstance(Session session) {
        SequenceFragment fragment = new SequenceFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("SessionId", session.getId());
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onCreate(Bundle bundle) {
        // Saved state wins over the arguments; both use the same "SessionId" key, which
        // onSaveInstanceState writes.
        if (bundle != null) {
            mSession = Session.getById(bundle.getLong("SessionId"));
        } else if (getArguments() != null) {
            mSession = Session.getById(getArguments().getLong("SessionId"));
        }

        super.onCreate(bundle);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putLong("SessionId", mSession.getId());

        super.onSaveInstanceState(outState);
    }


    @Override
    protected int getLayout() {
        return R.layout.list_fragment;
    }


    @Override
    protected boolean isDragEnabled() {
        // Drag reordering is limited to the full version, the same check that gates long-press
        // action mode in onLongClick.
        return SharedApplication.isFullVersion();
    }


    @Override
    public boolean onBackPressed() {
        // Back always pops this fragment and returns true, so the press goes no further.
        getSharedActivity().popFragment(this);
        return true;
    }


    @NonNull
    @Override
    protected ArrayList<ListItem> getListItems() {
        ArrayList<ListItem> listItems = new ArrayList<>();

        if (mSession != null) {
            // The adapter gets a new list holding the session's steps, so changes to the adapter's
            // order do not reorder the session's own list.
            listItems.addAll(mSession.getSequence());
        }

        return listItems;
    }


    @Override
    public void onDragCompleted(ListItem listItem, int fromPosition, int toPosition) {
        if (listItem instanceof Step) {
            // After a drop the steps are renumbered from the adapter's new order before
            // SequenceChanged is posted; sessionChanged answers that action with the same
            // renumbering.
            SequenceHelper.refreshSequenceNo(mListAdapter.getListItems());
            NotificationCenter.postSessionChanged(SessionAction.SequenceChanged, mSession);
        }
    }


    @Override
    public void onSwitchToggled(ListItem listItem, boolean isChecked) {
        if (listItem instanceof Step) {
            ((Step) listItem).setEnabled(isChecked);
            // Only the step object changes until the session is saved with the StepToggled action.
            mSession.save(SessionAction.StepToggled, false, true);
        }
    }


    @Override
    public void onTemplateSelected(Template template) {
        // Example: Insert on the step numbered 3 stores 3, so the picked template becomes a step
        // at number 3 and the field goes back to -1; with no pending insert the step is appended.
        if (mInsertAtSequenceNo > 0) {
            SequenceHelper.addStep(template, mInsertAtSequenceNo);
            mInsertAtSequenceNo = -1;
        } else {
            SequenceHelper.addStep(template);
        }
    }


    private void openStepFragment(Step step) {
        // Null steps and steps without a positive id do not open a detail screen.
        if (step != null && step.getId() > 0) {
            getSharedActivity().pushFragment(this, StepFragment.newInstance(step));
        }
    }


    @Override
    public void onListItemClick(@NonNull ListItem listItem) {
        super.onListItemClick(listItem);

        if (listItem instanceof Step) {
            openStepFragment((Step) listItem);
        }
    }


    @Override
    public String getToolbarTitle() {
        return getString(R.string.sequence);
    }


    @Override
    protected Drawable getToolbarNavigationIcon() {
        // In a master-detail layout the toolbar gets no navigation icon.
        if (getSharedActivity().isMasterDetail()) {
            return null;
        } else {
            return super.getToolbarNavigationIcon();
        }
    }


    @Nullable
    @Override
    public Menu getToolbarMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.menu_sequence);
        // The add item is hidden whenever SequenceHelper.canAddStep returns false.
        SharedApplication.setMenuItemVisible(toolbar.getMenu(), R.id.menu_add, SequenceHelper.canAddStep());

        return super.getToolbarMenu(toolbar);
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_add) {
            // The add button appends, so an insert left from a dismissed picker is dropped.
            mInsertAtSequenceNo = -1;
            TemplateListFragment templateListFragment = TemplateListFragment.newInstance(TemplateMode.PickAsSequenceStep);
            templateListFragment.setTemplateSelectedListener(this);
            getSharedActivity().pushDialogFragment(templateListFragment);

            return true;
        } else {
            return super.onMenuItemClick(menuItem);
        }
    }


    @Override
    public CharSequence getHelpMessage() {
        return HelpHelper.getHelpMessageForSequence();
    }


    @Override
    public boolean onLongClick(View v) {
        if (SharedApplication.isFullVersion()) {
            // The pressed view's tag must hold a Long, which is passed to startActionMode; in the
            // free version false leaves the long press unhandled.
            startActionMode((Long) v.getTag());
            return true;
        } else {
            return false;
        }
    }


    @Override
    public boolean onCreateActionModeMenu(MenuInflater inflater, Menu menu, @Nullable ListItem listItem) {
        inflater.inflate(R.menu.menu_sequence_action, menu);

        SharedApplication.setMenuItemVisible(menu, R.id.menu_insert, SequenceHelper.canAddStep());
        SharedApplication.setMenuItemVisible(menu, R.id.menu_copy, SequenceHelper.canCopyStep());
        // Delete visibility depends on the pressed step, while insert and copy depend only on
        // global checks.
        SharedApplication.setMenuItemVisible(menu, R.id.menu_delete, SequenceHelper.canDeleteStep((Step) listItem));

        return super.onCreateActionModeMenu(inflater, menu, listItem);
    }


    @Override
    public boolean onActionModeItemClicked(ActionMode mode, MenuItem menuItem, @Nullable ListItem listItem) {
        boolean success = false;

        if (listItem instanceof Step) {
            // Insert
            if (menuItem.getItemId() == R.id.menu_insert) {
                // The pressed step's number is kept until the picker reports a template, and
                // onTemplateSelected then inserts the new step there.
                mInsertAtSequenceNo = ((Step) listItem).getSequenceNo();

                TemplateListFragment templateListFragment = TemplateListFragment.newInstance(TemplateMode.PickAsSequenceStep);
                templateListFragment.setTemplateSelectedListener(this);
                getSharedActivity().pushDialogFragment(templateListFragment);

                success = true;
                // Copy
            } else if (menuItem.getItemId() == R.id.menu_copy) {
                SequenceHelper.copyStep((Step) listItem);

                success = true;
                // Delete
            } else if (menuItem.getItemId() == R.id.menu_delete) {
                SequenceHelper.deleteStep((Step) listItem);

                success = true;
            }
        }

        // Menu items not handled above, and every item on a list item that is not a Step, fall
        // through to the base action mode handling.
        if (!success) {
            success = super.onActionModeItemClicked(mode, menuItem, listItem);
        }

        return success;
    }


    @Override
    public void elementChanged(ElementAction action, Element element) {
        switch (action) {
            case NameChanged:
            case AbbreviationChanged:
            case MediaTypeChanged:
            case MediaChanged:
            case DurationChanged:
            case TempoChanged:
            case TempoToleranceChanged:
            case TempoAdjustmentChanged:
                mListAdapter.refreshListItem(element);
                break;
            case Added:
                if (element instanceof Step) {
                    // Sequence numbers start at 1 and adapter positions at 0, so a step added with
                    // number 3 goes to position 2; renumbering then makes the run contiguous
                    // again.
                    mListAdapter.addItem(((Step) element).getSequenceNo() - 1, element);
                    SequenceHelper.refreshSequenceNo(mListAdapter.getListItems());
                }
                break;
            case Deleted:
                if (element instanceof Step) {
                    // Relies on adapter positions matching sequence numbers: a deleted step
                    // numbered 3 is removed from position 2, and the rest are then renumbered.
                    mListAdapter.removeItem(((Step) element).getSequenceNo() - 1);
                    SequenceHelper.refreshSequenceNo(mListAdapter.getListItems());
                }
                break;
        }
    }


    @Override
    public void sessionChanged(SessionAction action, Session session) {
        switch (action) {
            case DanceDurationChanged:
            case PauseDurationChanged:
            case IntervalDurationChanged:
            case IndividualDurationsChanged:
            case RandomDurationsChanged:
            case IndividualTempiChanged:
            case TempoAdjustmentChanged:
            case Added:
            case Copied:
            case Saved:
            case Restored:
                // These actions reload the whole list from the session, because durations, tempi
                // or the entire sequence may have changed.
                mListAdapter.setListItems(getListItems());
                break;
            case SequenceChanged:
                // Keeps the adapter's current order and only renumbers it, without reloading from
                // the session; actions not listed are ignored.
                SequenceHelper.refreshSequenceNo(mListAdapter.getListItems());
                break;
        }
    }

}
