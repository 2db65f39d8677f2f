/*
 * Drives the settings tab under Robolectric. Each test starts the app on a temporary music folder
 * through TestApp.start, then moves between bottom tabs and master-list rows with the tab and row
 * helpers. Every tap is followed by TestApp.settle so that posted messages and background tasks
 * finish before anything is asserted. Choosing the dark colour mode goes through the picker dialog
 * and recreates the activity, so the tests read SharedApplication.getActivity afterwards instead
 * of trusting mActivity.
 */
package dk.velvatec.bct;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.woxthebox.draglistview.DragListView;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedActivity;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.ColorMode;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.model.Media;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The colour mode, the help, refreshing the songs from the device. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A fresh empty folder for each test, which TestApp.start serves as the device's music, so
     * songs written into it become the library's songs.
     */
    @Rule
    public TemporaryFolder mMusic = new TemporaryFolder();

    /**
     * The activity from the last start; a colour-mode change replaces it, so some tests reassign
     * it from SharedApplication.getActivity.
     */
    private SharedActivity mActivity;

    /**
     * Destroys the current activity, not mActivity, because after a recreation mActivity points at
     * an instance that is already gone.
     */
    @After
    public void destroyActivity() {
        // the default night mode is static: changing it recreates every activity not yet destroyed,
        // an earlier test's as well
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(SharedApplication.getActivity());
    }

    @Test
    public void darkColourModeRecreatesTheActivityOnTheSettingsTab() {
        mActivity = TestApp.start(mMusic.getRoot());
        chooseDarkColourMode();

        // The mode change rebuilds the activity, so the live one comes from SharedApplication, and
        // it must be a different object from the one started.
        SharedActivity recreated = SharedApplication.getActivity();
        assertNotSame(mActivity, recreated);
        assertEquals(ColorMode.Dark, SharedApplication.getDBHelper().getSettings().getColorMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, so this checks that
        // the recreated activity's resources really use the night configuration.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, recreated.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // The recreated master pane is still the settings screen, now showing Dark as the colour
        // mode value.
        assertEquals(Arrays.asList("Settings", "Refresh", "Help", "Color Mode", "Dark", "Show Help"),
                TestApp.texts(recreated.findViewById(R.id.fragment_master)));
    }

    /**
     * The w1024dp-h768dp qualifier gives a large screen with master and detail panes, so a session
     * opened on the Sessions tab leaves detail content behind across the recreation.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void darkColourModeOnALargeScreenStaysOnTheSettingsTab() {
        mActivity = TestApp.start(mMusic.getRoot());
        row("American Smooth").performClick();
        TestApp.settle();
        chooseDarkColourMode();

        mActivity = SharedApplication.getActivity();
        // Item 1 of the bottom navigation is Settings; the recreation must not fall back to item
        // 0.
        assertEquals(1, ((AHBottomNavigation) mActivity.findViewById(R.id.bottom_navigation)).getCurrentItem());
        assertEquals("Settings", TestApp.texts(mActivity.findViewById(R.id.fragment_master)).get(0));
        // Settings has no detail, so the detail pane must come back empty rather than keeping the
        // session opened before.
        assertEquals(new ArrayList<String>(), TestApp.texts(mActivity.findViewById(R.id.fragment_detail)));
        // Going back to the Sessions tab shows the session opened before the mode change again, in
        // both panes.
        tab(0);
        assertEquals("American Smooth", TestApp.texts(mActivity.findViewById(R.id.fragment_master)).get(0));
        assertEquals("Sequence", TestApp.texts(mActivity.findViewById(R.id.fragment_detail)).get(0));
    }

    @Test
    public void helpShowsForTheScreenAndForAnItemAndCanBeTurnedOff() {
        mActivity = TestApp.start(mMusic.getRoot());
        // With help on, the toolbar's help item opens a dialog that explains the current screen,
        // here Sessions.
        toolbar().getMenu().performIdentifierAction(R.id.menu_help, 0);
        List<String> help = TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("Sessions", help.get(0));
        assertTrue(help.get(1), help.get(1).startsWith("A session is a practice round"));
        ShadowDialog.getLatestDialog().dismiss();

        tab(1);
        // A long click starts an action mode whose help item explains the pressed row instead of
        // the screen.
        row("Show Help").performLongClick();
        SharedApplication.getActionMode().getMenu().performIdentifierAction(R.id.menu_help, 0);
        assertEquals(Arrays.asList("Show Help", "Shows the help button on each screen."),
                TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        ShadowDialog.getLatestDialog().dismiss();
        SharedApplication.stopActionMode();

        // Tapping the row's switch turns Show Help off: the setting is stored, and the help item
        // hides here and, after a tab change, on the Sessions toolbar too.
        row("Show Help").findViewById(R.id.switch_compat).performClick();
        TestApp.settle();
        assertFalse(SharedApplication.getDBHelper().getSettings().isShowHelp());
        assertFalse(toolbar().getMenu().findItem(R.id.menu_help).isVisible());
        tab(0);
        assertFalse(toolbar().getMenu().findItem(R.id.menu_help).isVisible());
        // The sort item stays visible, so only the help item was hidden, not the whole menu.
        assertTrue(toolbar().getMenu().findItem(R.id.menu_sort).isVisible());
    }

    @Test
    public void refreshFindsASongAddedAfterTheStart() throws Exception {
        TestSongs.writeSong(mMusic.getRoot(), "Moon River", 150, "Waltz", 29);
        mActivity = TestApp.start(mMusic.getRoot());
        // Written after the start, so only a refresh can bring Blue Tango into the library.
        TestSongs.writeSong(mMusic.getRoot(), "Blue Tango", 95, "Tango", 32);

        tab(1);
        // a second refresh asked for before the first one runs: no progress dialog is left behind
        for (int i = 0; i < 2; i++) {
            // Each pass taps refresh and confirms its dialog; nothing settles between the passes,
            // so both requests are made before the background work runs.
            toolbar().getMenu().performIdentifierAction(R.id.menu_refresh, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        TestApp.settle();
        // ShadowDialog keeps every dialog shown during the test, so any one still showing after
        // the work settled fails here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(String.valueOf(dialog), dialog.isShowing());
        }

        List<String> titles = new ArrayList<>();
        for (Media song : MediaHelper.getAllMediaItems(MediaType.Song)) {
            titles.add(song.getTitle());
        }
        // Requiring exactly 2 titles checks that the refresh did not import Moon River a second
        // time.
        assertTrue(titles.toString(), titles.size() == 2 && titles.containsAll(Arrays.asList("Moon River", "Blue Tango")));
    }

    /**
     * Opens Color Mode on the settings tab, checks the picker starts at System, picks Dark,
     * confirms, and settles so the recreation completes.
     */
    private void chooseDarkColourMode() {
        tab(1);
        row("Color Mode").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.picker1);
        // The picker's values are the ColorMode integer codes, so this checks that System is the
        // stored starting mode.
        assertEquals(ColorMode.System.getInt(), picker.getValue());
        picker.setValue(ColorMode.Dark.getInt());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    /**
     * Taps the bottom-navigation item at the position in mActivity, then settles; position 0 is
     * Sessions and 1 is Settings.
     */
    private void tab(int position) {
        ((AHBottomNavigation) mActivity.findViewById(R.id.bottom_navigation)).getViewAtPosition(position).performClick();
        TestApp.settle();
    }

    /**
     * The toolbar is looked up inside the master pane, so its menu belongs to the screen that pane
     * currently shows.
     */
    private Toolbar toolbar() {
        return mActivity.findViewById(R.id.fragment_master).findViewById(R.id.toolbar);
    }

    /** The row of the master list that shows the headline. */
    private View row(String headline) {
        // Only the children the RecyclerView has laid out are searched, so the row must be on
        // screen.
        RecyclerView list = ((DragListView) mActivity.findViewById(R.id.fragment_master).findViewById(R.id.recyclerview)).getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestApp.texts(list.getChildAt(i)).contains(headline)) {
                return list.getChildAt(i);
            }
        }
        // Failing with the headline names the missing row instead of causing a later
        // NullPointerException.
        throw new AssertionError(headline + " is not shown");
    }
}
