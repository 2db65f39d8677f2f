/*
 * Tests a session step's screens and the full-version gate. openWaltz starts the app if needed and
 * taps from session 2 to its Sequence and to the second step. TestApp's click, row and adapter
 * reach list rows by item id and settle after each tap. openMedia taps the Media property row and
 * takes SharedApplication's top dialog fragment; shown and pick then read and choose its rows by
 * tab and filter. Other tests call MediaHelper and TemplateHelper directly and read the bottom bar
 * and session rows.
 */
package dk.velvatec.bct;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.tabs.TabLayout;

import dk.velvatec.bct.lite.app.LiteActivity;
import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.enums.PropertyType;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.enums.TemplateMode;
import dk.velvatec.bct.shared.enums.TemplateType;
import dk.velvatec.bct.shared.fragments.StepFragment;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.helpers.TemplateHelper;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Song;
import dk.velvatec.bct.shared.model.Step;
import dk.velvatec.bct.shared.model.Template;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static dk.velvatec.bct.TestApp.adapter;
import static dk.velvatec.bct.TestApp.click;
import static dk.velvatec.bct.TestApp.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A step's media, its effective duration and valid songs, the valid-song rules and the full-version gate. */
@RunWith(RobolectricTestRunner.class)
public class StepTest {
    // International Standard (WDSF), the first seeded session (its hidden base row is id 1)
    private static final long SESSION_ID = 2;

    /**
     * An empty music folder for each test; songs and playlists written into it before the start
     * are imported on the first run.
     */
    @Rule
    public TemporaryFolder mMusic = new TemporaryFolder();

    /**
     * Null until a start; openWaltz starts the app only while it is null, so tests that change
     * data first may start it themselves.
     */
    private LiteActivity mActivity;

    @Test
    public void mediaPicksAPlaylistFindsRowsClearsAndPicksAGenreAndAFolder() throws Exception {
        File music = mMusic.getRoot();
        TestSongs.writeSong(music, "Moon River", 150, "Waltz", 29);
        TestSongs.writeSong(music, "Blue Tango", 95, "Tango", 32);
        // Each playlist names one of the WAV files, by file name.
        Files.write(new File(music, "Tango Practice.m3u").toPath(), Collections.singletonList("Blue Tango.wav"));
        Files.write(new File(music, "Waltz Practice.m3u").toPath(), Collections.singletonList("Moon River.wav"));
        StepFragment stepFragment = openWaltz();
        // Before any choice, the step shows its dance's genre as its media.
        assertTrue(TestApp.texts(stepFragment.getView()).containsAll(Arrays.asList("Waltz (W)", "Genre", "Waltz")));

        Fragment media = openMedia(stepFragment);
        ((TabLayout) media.getView().findViewById(R.id.tab_layout)).getTabAt(0).select();
        TestApp.settle();
        // Tab 0 lists the two playlists found in the folder.
        assertEquals(Arrays.asList("Tango Practice", "Waltz Practice"), shown(media));
        // Position 1 is Waltz Practice; clicking its id stores a playlist as the step's media.
        click(media, adapter(media).getItemAtPosition(1).getListItemId());
        // Reloading the step from the database proves the choice was saved, not only shown.
        Step stored = Step.getById(stepFragment.getStep().getId());
        assertEquals(MediaType.Playlist, stored.getMediaType());
        assertTrue(TestApp.texts(stepFragment.getView()).containsAll(Arrays.asList("Playlist", "Waltz Practice")));

        media = openMedia(stepFragment);
        Toolbar toolbar = media.getView().findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        search.setIconified(false);
        // Submitting the query starts filtering the list.
        search.setQuery("Waltz", true);
        // Polls up to 500 times, 10 ms apart, until the filter drops the list below its two
        // playlists, then checks which one is left.
        for (int i = 0; i < 500 && adapter(media).getItemCount() == 2; i++) {
            Thread.sleep(10);
            TestApp.settle();
        }
        assertEquals(Collections.singletonList("Waltz Practice"), shown(media));

        // Clearing resets the stored media to <TEMPLATE>, and the step then shows No media.
        toolbar.getMenu().performIdentifierAction(R.id.menu_clear, 0);
        TestApp.settle();
        assertEquals("<TEMPLATE>", Step.getById(stored.getId()).getMedia());
        assertTrue(TestApp.texts(stepFragment.getView()).contains("No media"));

        // Tab 1 holds genres and tab 2 folders; a folder row is found by the folder's name, while
        // the step then shows its full path.
        pick(openMedia(stepFragment), 1, "Tango");
        assertEquals(MediaType.Genre, Step.getById(stored.getId()).getMediaType());
        assertTrue(TestApp.texts(stepFragment.getView()).containsAll(Arrays.asList("Genre", "Tango")));
        pick(openMedia(stepFragment), 2, music.getName());
        assertEquals(MediaType.Folder, Step.getById(stored.getId()).getMediaType());
        assertTrue(TestApp.texts(stepFragment.getView()).containsAll(Arrays.asList("Folder", music.getPath())));
    }

    /** Picks the row with the headline on a tab of the media list. */
    private static void pick(Fragment media, int tab, String headline) {
        ((TabLayout) media.getView().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        TestApp.settle();
        // The headline's index among the rows shown after the filter is taken as the adapter
        // position.
        click(media, adapter(media).getItemAtPosition(shown(media).indexOf(headline)).getListItemId());
    }

    @Test
    public void effectiveDurationRowExplainsTheSessionDanceDuration() {
        mActivity = TestApp.start(mMusic.getRoot());
        Session session = SharedApplication.getDBHelper().getSessionById(SESSION_ID);
        // Sets 120 seconds and saves with the DanceDurationChanged action, so the step's effective
        // duration becomes 2:00.
        session.setDanceDuration(120);
        session.save(SessionAction.DanceDurationChanged, true, true);
        StepFragment stepFragment = openWaltz();
        // The row's list item id is the property type's integer.
        assertTrue(TestApp.texts(row(stepFragment, PropertyType.EffectiveDuration.getInt())).contains("2:00"));

        // Tapping the row opens a dialog listing the factors; here the dance duration is the only
        // one, so 2:00 is also the result.
        click(stepFragment, PropertyType.EffectiveDuration.getInt());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The following factors make up the duration of this step:\n\nDance Duration: 2:00\n\nResult: 2:00",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void validSongsRowOpensTheSongsThatFitTheStep() throws Exception {
        File music = mMusic.getRoot();
        // Files a to e give four Waltz songs and one Tango; three share the title Moon River, with
        // different artists and one in lower case.
        TestSongs.writeSong(music, "a", 150, "Moon River", "Test Artist", "Waltz", 29);
        TestSongs.writeSong(music, "b", 140, "Could I Have This Dance", "Test Artist", "Waltz", 30);
        TestSongs.writeSong(music, "c", 150, "Blue Tango", "Test Artist", "Tango", 32);
        TestSongs.writeSong(music, "d", 150, "Moon River", "Abe", "Waltz", 29);
        TestSongs.writeSong(music, "e", 150, "moon river", "Mia", "Waltz", 29);
        StepFragment stepFragment = openWaltz();
        // The row counts 4 valid songs: every Waltz fits and the Tango does not.
        assertTrue(TestApp.texts(row(stepFragment, PropertyType.ValidSongs.getInt())).contains("4"));

        click(stepFragment, PropertyType.ValidSongs.getInt());
        // by title, then by artist, both ignoring case
        List<String> songs = new ArrayList<>();
        // The list now on top holds the valid songs, so its items are read as Song for title and
        // artist.
        for (ListItem song : adapter(top()).getListItems()) {
            songs.add(((Song) song).getTitle() + " / " + ((Song) song).getArtist());
        }
        // Could comes before Moon, and the three Moon River rows, equal ignoring case, are ordered
        // by artist: Abe, Mia, Test Artist.
        assertEquals(Arrays.asList("Could I Have This Dance / Test Artist", "Moon River / Abe", "moon river / Mia",
                "Moon River / Test Artist"), songs);
    }

    @Test
    public void validSongsLeaveOutTooShortSongsAndTakeAnyTempoWithoutLimits() throws Exception {
        File music = mMusic.getRoot();
        TestSongs.writeSong(music, "Moon River", 150, "Waltz", 29);
        // Odd Waltz is tagged 90 BPM, far from the other Waltz songs' 29.
        TestSongs.writeSong(music, "Odd Waltz", 150, "Waltz", 90);
        // Short Waltz lasts 99 s, one second short of the step's 1:40 (100 s).
        TestSongs.writeSong(music, "Short Waltz", 99, "Waltz", 29);
        mActivity = TestApp.start(music);
        // Sequence index 1 of session 2 is the Waltz step.
        Step waltz = SharedApplication.getDBHelper().getSessionById(SESSION_ID).getSequence().get(1);

        // the step lasts 1:40 and, in this build, has the tempo limits 0 and 0
        List<Song> songs = MediaHelper.getValidSongs(waltz, true, false);
        // Only Moon River and Odd Waltz are left; the 99-second song is dropped.
        assertEquals(2, songs.size());
        // the odd tempo is played as it is, so for its full length
        assertEquals(Arrays.asList("Moon River", "Odd Waltz", "2:30", "90 MPM"), Arrays.asList(songs.get(0).getTitle(),
                songs.get(1).getTitle(), songs.get(1).getHeadlineRight(), songs.get(1).getSublinesRight()));
    }

    @Test
    public void fullVersionJobsStayBehindTheGate() {
        mActivity = TestApp.start(mMusic.getRoot());
        Template interval = Template.getAllByType(TemplateType.Interval).get(0);
        // Every template job checked is refused, even deleting an existing interval template.
        assertFalse(TemplateHelper.canAddTemplate(TemplateMode.ShowTemplates));
        assertFalse(TemplateHelper.canCopyTemplate());
        assertFalse(TemplateHelper.canRenameTemplate());
        assertFalse(TemplateHelper.canDeleteTemplate(interval));

        AHBottomNavigation bottomBar = mActivity.findViewById(R.id.bottom_navigation);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bottomBar.getItemsCount(); i++) {
            tabs.add(bottomBar.getItem(i).getTitle(mActivity));
        }
        // Only Sessions and Settings are offered in the bottom bar.
        assertEquals(Arrays.asList("Sessions", "Settings"), tabs);
        bottomBar.setCurrentItem(1);
        TestApp.settle();
        // A null entry is a row without a left headline; the settings list offers only Color Mode
        // and Show Help.
        assertEquals(Arrays.asList(null, "Color Mode", "Show Help"), TestApp.headlines(mActivity));

        bottomBar.setCurrentItem(0);
        TestApp.settle();
        click(top(), SESSION_ID);
        // The rows of session 2's screen; null entries are rows without a left headline.
        assertEquals(Arrays.asList(null, "Sequence", null, "Dance", "Pause", "Fade", null, null, null, null),
                shown(top()));
        click(top(), PropertyType.Sequence.getInt());
        // Index 0 of the sequence is a pause step.
        Step pause = SharedApplication.getCurrentSession().getSequence().get(0);
        click(top(), pause.getId());
        // Tapping the pause does not open a step screen, while the Waltz step at index 1 does.
        assertFalse(top() instanceof StepFragment);
        click(top(), SharedApplication.getCurrentSession().getSequence().get(1).getId());
        Fragment media = openMedia((StepFragment) top());
        // The media dialog still offers three tabs, the playlist, genre and folder tabs used in
        // the media test.
        assertEquals(3, ((TabLayout) media.getView().findViewById(R.id.tab_layout)).getTabCount());
    }

    /** Starts the app unless it runs, and opens the Waltz step of International Standard (WDSF). */
    private StepFragment openWaltz() {
        // A test that changed the session first has already started the app, and starting again
        // would lose that work.
        if (mActivity == null) {
            mActivity = TestApp.start(mMusic.getRoot());
        }
        click(top(), SESSION_ID);
        click(top(), PropertyType.Sequence.getInt());
        click(top(), SharedApplication.getCurrentSession().getSequence().get(1).getId());
        // Each tap replaces the master fragment, so after the last tap the top fragment is the
        // step screen.
        return (StepFragment) top();
    }

    private static Fragment openMedia(StepFragment stepFragment) {
        // The Media property row opens a dialog fragment, which SharedApplication keeps as its top
        // dialog fragment.
        click(stepFragment, PropertyType.Media.getInt());
        return SharedApplication.getTopDialogFragment();
    }

    private Fragment top() {
        // Each click may replace this fragment, so callers read it again instead of keeping it.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_master);
    }

    /** The headlines of the rows that the list shows, after its filter. */
    private static List<String> shown(Fragment fragment) {
        List<String> headlines = new ArrayList<>();
        // The count and positions come from the adapter after its filter, so hidden rows are not
        // listed.
        for (int i = 0; i < adapter(fragment).getItemCount(); i++) {
            headlines.add(adapter(fragment).getItemAtPosition(i).getHeadlineLeft());
        }
        return headlines;
    }
}
