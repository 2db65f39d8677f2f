/*
 * Robolectric tests for the order of the session list. One test picks the user-defined order in
 * the sort dialog, then checks that the activity is recreated with the list in that order and that
 * the choice is stored in the settings. The other sets that order before starting and drags rows
 * by sending touch events to the list. It then compares the shown headlines with the order read
 * back from the database, both before and after a played session reloads the list.
 */
package dk.velvatec.bct;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.DragListView;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedActivity;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.enums.SortOrder;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** Sorting the sessions and reordering them by dragging. */
@RunWith(RobolectricTestRunner.class)
public class SessionListTest {
    /**
     * Names of the six seeded sessions, as their rows' headlines show them.
     */
    private static final String STANDARD_WDSF = "International Standard (WDSF)";
    private static final String STANDARD_WDC = "International Standard (WDC)";
    private static final String LATIN_WDSF = "International Latin (WDSF)";
    private static final String LATIN_WDC = "International Latin (WDC)";
    private static final String SMOOTH = "American Smooth";
    private static final String RHYTHM = "American Rhythm";

    @Rule
    public TemporaryFolder mMusic = new TemporaryFolder();

    @Test
    public void sortPickerSwitchesToTheUserDefinedOrderAndRecreates() {
        SharedActivity activity = TestApp.start(mMusic.getRoot());
        // With the default sort, most recently started, the list comes up in the reverse of the
        // user-defined order checked below.
        assertEquals(Arrays.asList(RHYTHM, SMOOTH, LATIN_WDC, LATIN_WDSF, STANDARD_WDC, STANDARD_WDSF), TestApp.headlines(activity));

        Toolbar toolbar = activity.findViewById(R.id.fragment_master).findViewById(R.id.toolbar);
        // Runs the sort menu action as a tap would, which opens a dialog with a number picker.
        toolbar.getMenu().performIdentifierAction(R.id.menu_sort, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.picker1);
        // The picker's values are the SortOrder ints, so the current order can be read and another
        // one chosen by its value.
        assertEquals(SortOrder.MostRecentlyStarted.getInt(), picker.getValue());
        picker.setValue(SortOrder.UserDefined.getInt());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();

        // Confirming recreates the activity; SharedApplication hands out the new instance, and
        // assertNotSame shows it is not the old one.
        SharedActivity recreated = SharedApplication.getActivity();
        assertNotSame(activity, recreated);
        assertEquals(SortOrder.UserDefined, SharedApplication.getDBHelper().getSettings().getSessionSortOrder());
        assertEquals(Arrays.asList(STANDARD_WDSF, STANDARD_WDC, LATIN_WDSF, LATIN_WDC, SMOOTH, RHYTHM), TestApp.headlines(recreated));
    }

    @Test
    public void draggingARowStoresTheNewOrderAlsoAfterTheListIsReloaded() {
        // Set before the app starts, so the first list is already in the user-defined order.
        Settings.getInstance().setSessionSortOrder(SortOrder.UserDefined);
        SharedActivity activity = TestApp.start(mMusic.getRoot());

        // From STANDARD_WDSF, STANDARD_WDC, LATIN_WDSF and so on, moving position 0 to 2 puts
        // STANDARD_WDSF third and shifts the next two up by one.
        drag(activity, 0, 2);
        List<String> order = Arrays.asList(STANDARD_WDC, LATIN_WDSF, STANDARD_WDSF, LATIN_WDC, SMOOTH, RHYTHM);
        assertEquals(order, TestApp.headlines(activity));
        // The database's session list must come back in the same order, which shows the drag was
        // stored and not only shown.
        assertEquals(order, storedOrder());

        // a session that was played reloads the list
        Session.getAll().get(5).save(SessionAction.Played, false, false);
        TestApp.settle();
        // The second drag runs on the reloaded rows: STANDARD_WDC, now first, moves to third, and
        // the database must agree again.
        drag(activity, 0, 2);
        order = Arrays.asList(LATIN_WDSF, STANDARD_WDSF, STANDARD_WDC, LATIN_WDC, SMOOTH, RHYTHM);
        assertEquals(order, TestApp.headlines(activity));
        assertEquals(order, storedOrder());
    }

    private static List<String> storedOrder() {
        List<String> names = new ArrayList<>();
        for (Session session : SharedApplication.getDBHelper().getSessionList()) {
            names.add(session.getSessionName());
        }
        return names;
    }

    /** Long-presses the row at one position and drags it by touch to the row at another. */
    private static void drag(SharedActivity activity, int from, int to) {
        // findViewById returns the first list with this id in the activity's views.
        DragListView list = activity.findViewById(R.id.recyclerview);
        RecyclerView recyclerView = list.getRecyclerView();
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so both
        // positions must be on screen.
        View fromRow = recyclerView.findViewHolderForAdapterPosition(from).itemView;
        View toRow = recyclerView.findViewHolderForAdapterPosition(to).itemView;
        float x = fromRow.getWidth() / 2f;
        // The touch starts at the middle of the source row, with x at half its width.
        float y = fromRow.getTop() + fromRow.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // ACTION_DOWN comes first so the list tracks the touch, then the long click starts the
        // drag.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        fromRow.performLongClick();
        // Moves down in 10 px steps until y passes the middle of the target row, idling 20 ms
        // after each step so the list can react. For example, with 100 px rows from the top, going
        // from y 50 to row 2's middle at 250 takes 21 moves and leaves y at 260. A target above
        // the source gets no moves at all.
        for (; y <= toRow.getTop() + toRow.getHeight() / 2f; y += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // The drop happens at the last y, just past the target's middle.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        // One second of idle time lets the drop's posted work run before settle.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestApp.settle();
    }
}
