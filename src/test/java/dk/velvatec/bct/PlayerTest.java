package dk.velvatec.bct;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import dk.velvatec.bct.lite.app.LiteActivity;
import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.fragments.ListFragment;
import dk.velvatec.bct.shared.fragments.PlayerFragment;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Log;
import dk.velvatec.bct.shared.model.LogStep;
import dk.velvatec.bct.shared.model.Session;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static dk.velvatec.bct.TestApp.adapter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play a session, rate the app from the stopped player, pause on unplugged headphones. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder mMusic = new TemporaryFolder();

    private LiteActivity mActivity;
    private Fragment mPlayer;

    /** The start button opens the player; pauses, dances and songs follow on the timers; volume buttons; the finished play is logged. */
    @Test
    public void startButtonPlaysTheSessionOnItsTimersAndLogsIt() throws Exception {
        startAmericanSmooth(100);
        AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 7 is the volume set in startAmericanSmooth before the player opens.
        assertEquals(7, volume); // opening the player keeps the device's volume
        mPlayer.getView().findViewById(R.id.increase_volume).performClick();
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        mPlayer.getView().findViewById(R.id.decrease_volume).performClick();
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 21 s is the 20 s first pause plus one second, so the waltz has begun and the tango has
        // not.
        advance(21); // the first pause (0:20) is over: the waltz plays its song, the tango waits
        assertEquals("Moon River\nTest Artist", sublines(1));
        assertEquals("Genre: Tango\n", sublines(3));
        // 21 + 480 = 501 s, one second past the whole session of 4 × 100 + 5 × 20 = 500 s.
        advance(480); // the rest of 4 dances of 1:40 and 5 pauses of 0:20
        assertEquals("Vienna\nTest Artist", sublines(7));
        assertEquals("1:40", row(7).getHeadlineRight());

        Log log = SharedApplication.getDBHelper().getLogList().get(0);
        assertEquals("American Smooth", log.getSessionName());
        List<LogStep> steps = SharedApplication.getDBHelper().getLogStepsForLog(log.getId());
        // All 9 steps of American Smooth are logged, pauses included.
        assertEquals(9, steps.size());
        // Step 3 is the tango, which played the only tango song.
        assertEquals("Blue Tango", SharedApplication.getDBHelper().getLogSongsForLogStep(steps.get(3).getId()).get(0).getTitle());
        long sessionId = SharedApplication.getCurrentSession().getId();
        // Logging the play also stores its time as the session's most recent start.
        assertEquals(log.getLogDate(), SharedApplication.getDBHelper().getSessionById(sessionId).getMostRecentStart());
        assertTrue(log.getLogDate() > 0);

        mActivity.onBackPressed(); // the stopped player closes without asking
        TestApp.settle();
        assertNull(SharedApplication.getTopDialogFragment());
    }

    /** Ending early asks first, then stops and logs what began; the stopped player offers a market:// rating. */
    @Test
    public void endingEarlyAsksStopsAndOffersRatingTheApp() throws Exception {
        startAmericanSmooth(100);
        // 30 s is 10 s into the waltz, which starts after the 20 s first pause.
        advance(30);
        mActivity.onBackPressed();
        AlertDialog dialog = latestAlertDialog();
        assertEquals("End your session now?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Toolbar toolbar = mPlayer.getView().findViewById(R.id.toolbar);
        // The rating item is absent while the session plays.
        assertNull(toolbar.getMenu().findItem(R.id.menu_rate_app));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        // After the stop, 200 more seconds change nothing: the tango stays waiting.
        advance(200);
        assertEquals("Genre: Tango\n", sublines(3));
        List<LogStep> steps = SharedApplication.getDBHelper().getLogStepsForLog(SharedApplication.getDBHelper().getLogList().get(0).getId());
        // Only the steps that began by 30 s are logged: the first pause and the waltz.
        assertEquals(2, steps.size());
        assertEquals("Waltz (W)", steps.get(1).getStepText());

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_rate_app, 0));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The rating link names the lite package.
        assertEquals(Uri.parse("market://details?id=dk.velvatec.bct.lite"), intent.getData());
    }

    /** Unplugging the headphones pauses the playing session: its timers stop, nothing more is played or logged. */
    @Test
    public void unpluggedHeadphonesPauseThePlayingSession() throws Exception {
        startAmericanSmooth(100);
        advance(30);
        mActivity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // 30 + 300 = 330 s would be past the first 240 s of the session, yet the tango never
        // starts and no log is written.
        advance(300);
        assertEquals("Moon River\nTest Artist", sublines(1));
        assertEquals("Genre: Tango\n", sublines(3));
        assertTrue(SharedApplication.getDBHelper().getLogList().isEmpty());
    }

    /** The start's check: a dance whose only song is shorter than the dance duration (99 s for 1:40) has no valid songs, so the start is refused. */
    @Test
    public void startIsRefusedWhenAStepHasNoValidSongs() throws Exception {
        // 99 s is one second short of the 1:40 dance, so the Viennese waltz has no valid song.
        startAmericanSmooth(99);
        AlertDialog dialog = latestAlertDialog();
        assertEquals("Unable to Start Session", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("One or more steps have no valid songs."));
        // The refused start opens no player, so mPlayer is null in this test.
        assertNull(SharedApplication.getTopDialogFragment());
    }

    /**
     * American Smooth, the seeded session with the fewest steps: pause, waltz, pause, tango, pause,
     * foxtrot, pause, Viennese waltz, pause; dances 1:40, pauses 0:20. One song for each dance, the
     * Viennese waltz's of the given length; the device's music volume is 7 of 15. Opens the session
     * from the list and taps its start button.
     */
    private void startAmericanSmooth(int viennaSeconds) throws Exception {
        TestSongs.writeSong(mMusic.getRoot(), "Moon River", 100, "Waltz", 29);
        TestSongs.writeSong(mMusic.getRoot(), "Blue Tango", 100, "Tango", 32);
        TestSongs.writeSong(mMusic.getRoot(), "Fox", 100, "Foxtrot", 30);
        TestSongs.writeSong(mMusic.getRoot(), "Vienna", viennaSeconds, "Viennese Waltz", 58);
        mActivity = TestApp.start(mMusic.getRoot());
        ((AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);

        ListFragment sessions = (ListFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_master);
        // Iterates a copy, since clicking a session may change the adapter's list during the loop.
        for (ListItem item : new ArrayList<>(adapter(sessions).getListItems())) {
            if (item instanceof Session && ((Session) item).getSessionName().equals("American Smooth")) sessions.onListItemClick(item);
        }
        TestApp.settle();
        mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_master).getView().findViewById(R.id.start_session).performClick();
        TestApp.settle();
        mPlayer = (Fragment) SharedApplication.getTopDialogFragment();
        // Null is allowed for the refused start; otherwise the top dialog must be the player.
        assertTrue(mPlayer == null || mPlayer instanceof PlayerFragment);
    }

    private static AlertDialog latestAlertDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message names whatever dialog was found instead.
        assertTrue(String.valueOf(dialog), dialog instanceof AlertDialog);
        return (AlertDialog) dialog;
    }

    private ListItem row(int position) {
        return adapter(mPlayer).getListItems().get(position);
    }

    private String sublines(int position) {
        return row(position).getSublinesLeft().toString();
    }

    private static void advance(int seconds) {
        // Moves the main looper's clock forward, so the player's posted timers fire as in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }
}
