/*
 * Robolectric tests for one seeded session: changing its dance, pause and fade durations through
 * picker dialogs, turning a step off in its sequence, and how Session.save stores a row, marks it
 * as changed and refreshes the list. The last test also checks that the settings are read again
 * from a new database helper. The helpers start the app and open the session from the list. Each
 * screen is found as the fragment in the master pane, and each row by an id: the session id in the
 * list, and the property type's int on the session screen.
 */
package dk.velvatec.bct;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import dk.velvatec.bct.lite.app.LiteActivity;
import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.PropertyType;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.enums.SortOrder;
import dk.velvatec.bct.shared.helpers.DatabaseHelper;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Step;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static dk.velvatec.bct.TestApp.adapter;
import static dk.velvatec.bct.TestApp.click;
import static dk.velvatec.bct.TestApp.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** A session's durations, its sequence and a step's switch, and the Session and Settings rules. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    // International Standard (WDSF), the first seeded session (its hidden base row is id 1)
    private static final long SESSION_ID = 2;
    /**
     * The list row's headline; a change adds " *" to it.
     */
    private static final String SESSION_NAME = "International Standard (WDSF)";

    @Rule
    public TemporaryFolder mMusic = new TemporaryFolder();

    private LiteActivity mActivity;

    @Test
    public void pickersChangeDancePauseAndFadeDurations() {
        Fragment sessionFragment = openSession();

        // Worked through the lists: dance index n is (n - 1) × 5 s, so 25 gives 120; pause index n
        // is n - 1 s, so 31 gives 30; fade has no full-song entry, so index 5 is 5 s.
        pick(sessionFragment, PropertyType.SessionDance, 25);  // full song, 0:00, 0:05 ... 2:00
        pick(sessionFragment, PropertyType.SessionPause, 31);  // full song, 0:00, 0:01 ... 0:30
        pick(sessionFragment, PropertyType.SessionFade, 5);    // 0:00, 0:01 ... 0:05

        Session stored = SharedApplication.getDBHelper().getSessionById(SESSION_ID);
        // The values are read back from the database, not from the session object, so they must
        // have been stored.
        assertEquals(Arrays.asList(120, 30, 5), Arrays.asList(stored.getDanceDuration(), stored.getPauseDuration(),
                stored.getFadeDuration()));
        // The title gains " *" once a duration changes, and each value is shown as minutes and
        // seconds.
        assertEquals(Arrays.asList(SESSION_NAME + " *", "Help", "Sequence", "-W-T-V-F-Q-", "Dance", "2:00", "Pause", "0:30",
                "Fade", "0:05"), TestApp.texts(sessionFragment.getView()));
    }

    @Test
    public void sequenceShowsStepsAndItsSwitchTurnsAStepOff() {
        // Rows of the session screen are keyed by their property type's int.
        click(openSession(), PropertyType.Sequence.getInt());
        assertEquals(Arrays.asList("Pause", "Waltz (W)", "Pause", "Tango (T)", "Pause", "Viennese Waltz (V)", "Pause",
                "Slow Foxtrot (F)", "Pause", "Quickstep (Q)", "Pause"), TestApp.headlines(mActivity));

        // Index 0 of the sequence is a pause, so index 1 is the waltz.
        Step waltz = SharedApplication.getCurrentSession().getSequence().get(1);
        // The step's id finds its row on the sequence screen.
        row(top(), waltz.getId()).findViewById(R.id.switch_compat).performClick();
        TestApp.settle();
        assertFalse(Step.getById(waltz.getId()).isEnabled());

        mActivity.onBackPressed();
        TestApp.settle();
        List<String> texts = TestApp.texts(top().getView());
        // Index 3 is the sequence value: the turned-off waltz loses its letter but keeps its
        // dashes.
        assertEquals(Arrays.asList(SESSION_NAME + " *", "--T-V-F-Q-"), Arrays.asList(texts.get(0), texts.get(3)));
    }

    @Test
    public void saveStoresTheRowPostsItsActionAndMarksTheChangeAndSettingsOutliveTheDatabaseHelper() {
        mActivity = TestApp.start(mMusic.getRoot());
        Fragment list = top();
        row(list, SESSION_ID);
        // This is the Session object that the list's adapter holds, so save works on the instance
        // the list shows.
        Session session = (Session) adapter(list).getItemAtPosition(adapter(list).getListItemPosition(SESSION_ID));

        session.setSequenceRepetitions(3);
        // The last argument, true, marks the session as changed; the flag is stored and shown as "
        // *" after the name.
        session.save(SessionAction.SequenceRepetitionsChanged, false, true);
        TestApp.settle();
        Session stored = SharedApplication.getDBHelper().getSessionById(SESSION_ID);
        assertEquals(3, stored.getSequenceRepetitions());
        assertTrue(stored.isSessionChanged());
        assertEquals(SESSION_NAME + " *", TestApp.texts(row(list, SESSION_ID)).get(0));

        // a rename or a play passes the flag on; false clears the marker
        session.save(SessionAction.Renamed, false, false);
        TestApp.settle();
        // Saving with false clears both the stored flag and the marker in the row.
        assertFalse(SharedApplication.getDBHelper().getSessionById(SESSION_ID).isSessionChanged());
        assertEquals(SESSION_NAME, TestApp.texts(row(list, SESSION_ID)).get(0));

        // a restore installs a new database helper; the settings are read again from it
        Settings settings = Settings.getInstance();
        // Changed on the settings instance bound to the current helper.
        settings.setSessionSortOrder(SortOrder.Alphabetical);
        SharedApplication.setDBHelper(new DatabaseHelper(RuntimeEnvironment.getApplication()));
        // A new helper yields a new Settings instance, yet the sort order still reads
        // Alphabetical, so the change did not live only in the old instance.
        assertNotSame(settings, Settings.getInstance());
        assertEquals(SortOrder.Alphabetical, Settings.getInstance().getSessionSortOrder());
    }

    /** Starts the app and taps International Standard (WDSF) in the session list. */
    private Fragment openSession() {
        mActivity = TestApp.start(mMusic.getRoot());
        // After the tap, the master pane holds the session screen, so top() now returns that
        // fragment.
        click(top(), SESSION_ID);
        return top();
    }

    private Fragment top() {
        // Returns whatever fragment the master pane shows at the moment; it changes as the user
        // navigates.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_master);
    }

    /** Taps a property row, turns the picker of the dialog it opens to an index and presses OK. */
    private static void pick(Fragment fragment, PropertyType propertyType, int index) {
        // Tapping the row opens the dialog, and the newest dialog is taken as that one.
        click(fragment, propertyType.getInt());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker1)).setValue(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the save and the screen refresh run before the checks.
        TestApp.settle();
    }
}
