/*
 * Robolectric tests that drive LiteActivity as a user would. Each test starts the app through
 * TestApp on an empty music folder, taps list rows found by their shown text, lets queued work run
 * with TestApp.settle, and then compares the texts of the master or detail pane. The helpers read
 * the master pane's texts, read the headlines held by a pane's list adapter, and find a laid-out
 * row by its text. The activity field belongs to one test and must be read again after a recreate,
 * because the old instance is no longer the one on screen.
 */
package dk.velvatec.bct;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.woxthebox.draglistview.DragListView;

import dk.velvatec.bct.lite.app.LiteActivity;
import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.adapters.ListAdapter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.model.ListItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The tabs of the bottom bar and Back, the two-pane layout, opening a session. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Each test gets a new empty folder, which is passed to TestApp.start as the music root; JUnit
     * removes it after the test.
     */
    @Rule
    public TemporaryFolder mMusic = new TemporaryFolder();

    private LiteActivity mActivity;

    @Test
    public void tabsKeepTheirScreensTappingTheCurrentTabReturnsToItsRootAndBackLeaves() {
        mActivity = TestApp.start(mMusic.getRoot());
        AHBottomNavigation bar = mActivity.findViewById(R.id.bottom_navigation);
        // The tab order matters: position 0 below is Sessions and position 1 is Settings.
        assertEquals(Arrays.asList("Sessions", "Settings"), TestApp.texts(bar));

        // A session is opened in the Sessions tab first, so the later checks can show that
        // switching tabs keeps it open.
        row(R.id.fragment_master, "American Smooth").performClick();
        TestApp.settle();
        bar.getViewAtPosition(1).performClick();
        TestApp.settle();
        assertEquals(Arrays.asList("Settings", "Refresh", "Help", "Color Mode", "System default", "Show Help"), masterTexts());

        // Back on Sessions, the opened session is still shown; a second tap on the tab already
        // selected returns it to the list at its root.
        bar.getViewAtPosition(0).performClick();
        TestApp.settle();
        assertEquals("American Smooth", masterTexts().get(0));
        bar.getViewAtPosition(0).performClick();
        TestApp.settle();
        assertEquals("Sessions", masterTexts().get(0));

        row(R.id.fragment_master, "American Smooth").performClick();
        TestApp.settle();
        // The first Back only closes the session and leaves the activity running; the second Back,
        // at the list's root, finishes it.
        mActivity.onBackPressed();
        TestApp.settle();
        assertEquals("Sessions", masterTexts().get(0));
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    /**
     * A 1024 by 768 dp screen, on which the activity shows the master and detail panes side by
     * side.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void largeScreenShowsTheChosenSessionsSequenceInTheDetailPane() {
        mActivity = TestApp.start(mMusic.getRoot());
        // Before any session is chosen, the detail pane holds only a placeholder text.
        assertEquals(Arrays.asList("Session: none selected"), TestApp.texts(mActivity.findViewById(R.id.fragment_detail)));

        row(R.id.fragment_master, "American Smooth").performClick();
        TestApp.settle();
        assertEquals("American Smooth", masterTexts().get(0));
        assertEquals("Sequence", TestApp.texts(mActivity.findViewById(R.id.fragment_detail)).get(0));
        // headlines reads the adapter's items rather than the laid-out rows, so the check covers
        // every step, including any rows off screen.
        assertEquals(Arrays.asList("Pause", "Waltz (W)", "Pause", "Tango (T)", "Pause", "Foxtrot (F)", "Pause", "Viennese Waltz (V)", "Pause"),
                headlines(R.id.fragment_detail));

        // Back closes the session in the master pane and also resets the detail pane to the
        // placeholder.
        mActivity.onBackPressed();
        TestApp.settle();
        assertEquals("Sessions", masterTexts().get(0));
        assertEquals(Arrays.asList("Session: none selected"), TestApp.texts(mActivity.findViewById(R.id.fragment_detail)));

        row(R.id.fragment_master, "American Smooth").performClick();
        TestApp.settle();
        mActivity.recreate(); // as on turning the device: the detail pane shows the sequence once
        TestApp.settle();
        // recreate replaces the activity, so the field is read again from SharedApplication; the
        // old reference would point at the destroyed instance.
        mActivity = (LiteActivity) SharedApplication.getActivity();
        assertEquals("Sequence", TestApp.texts(mActivity.findViewById(R.id.fragment_detail)).get(0));
        // A count of one shows that the sequence was pushed onto the detail pane's stack only once
        // across the recreate.
        assertEquals(1, SharedApplication.getCurrentDetailFragment().getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void sessionOpensFromTheListAndItsBackArrowReturns() {
        mActivity = TestApp.start(mMusic.getRoot());

        row(R.id.fragment_master, "International Latin (WDC)").performClick();
        TestApp.settle();
        // The session screen lists its title and Help, then each property name followed by its
        // value; the sequence shows the dances' letters between dashes.
        assertEquals(Arrays.asList("International Latin (WDC)", "Help", "Sequence", "-C-S-R-P-J-", "Dance", "1:40", "Pause", "0:20", "Fade", "0:10"),
                masterTexts());
        // Opening a session also makes it the application's current session.
        assertEquals("International Latin (WDC)", SharedApplication.getCurrentSession().getSessionName());

        Toolbar toolbar = mActivity.findViewById(R.id.fragment_master).findViewById(R.id.toolbar);
        // The back arrow is looked up as an ImageButton child of the toolbar; every such child is
        // clicked, so any other image button there would be tapped as well.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the back arrow
            }
        }
        TestApp.settle();
        assertEquals("Sessions", masterTexts().get(0));
    }

    /**
     * Texts of the master pane in view order; index 0 is the toolbar title, which the checks above
     * rely on.
     */
    private List<String> masterTexts() {
        return TestApp.texts(mActivity.findViewById(R.id.fragment_master));
    }

    private List<String> headlines(int pane) {
        List<String> headlines = new ArrayList<>();
        for (ListItem item : ((ListAdapter) ((DragListView) mActivity.findViewById(pane).findViewById(R.id.recyclerview)).getAdapter()).getListItems()) {
            headlines.add(item.getHeadlineLeft());
        }
        return headlines;
    }

    /** The row of the list in the pane that shows the headline. */
    private View row(int pane, String headline) {
        // Only rows the RecyclerView has laid out are its children, so a session scrolled out of
        // view is reported as not shown.
        RecyclerView list = ((DragListView) mActivity.findViewById(pane).findViewById(R.id.recyclerview)).getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestApp.texts(list.getChildAt(i)).contains(headline)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(headline + " is not shown");
    }
}
