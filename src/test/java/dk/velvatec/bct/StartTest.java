/*
 * Checks a first start on a music folder with two songs. TestApp.start builds the activity and
 * grants storage if that is what was asked; after settling, the test checks the permission
 * request, the seeded sessions, the imported songs with their durations, and which dance templates
 * find songs of their own genre.
 */
package dk.velvatec.bct;

import android.Manifest;

import dk.velvatec.bct.lite.app.LiteActivity;
import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.enums.TemplateType;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.model.Media;
import dk.velvatec.bct.shared.model.Template;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first run seeds the database, asks for storage, imports the device's songs and shows the sessions. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * An empty music folder for each test, filled before the start so that the first run imports
     * it.
     */
    @Rule
    public TemporaryFolder mMusic = new TemporaryFolder();

    @Test
    public void firstRunSeedsImportsSongsAndShowsSessions() throws Exception {
        // Moon River is a 150-second Waltz and Blue Tango a 95-second Tango, which the duration
        // and genre checks below rely on.
        TestSongs.writeSong(mMusic.getRoot(), "Moon River", 150, "Waltz", 29);
        TestSongs.writeSong(mMusic.getRoot(), "Blue Tango", 95, "Tango", 32);

        LiteActivity activity = TestApp.start(mMusic.getRoot());

        // The storage read must be the first permission requested; TestApp.start grants it only in
        // that case.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        List<String> texts = TestApp.texts(activity.findViewById(R.id.fragment_master));
        assertEquals("Sessions", texts.get(0));
        assertEquals(Arrays.asList("American Rhythm", "American Smooth", "International Latin (WDC)", "International Latin (WDSF)",
                "International Standard (WDC)", "International Standard (WDSF)"), TestApp.headlines(activity));
        // The master pane's visible texts must hold both the American Rhythm headline and the text
        // shown with it.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("American Rhythm", "-C-R-E-B-M-")));

        List<Media> songs = MediaHelper.getAllMediaItems(MediaType.Song);
        assertEquals(2, songs.size());
        for (Media song : songs) {
            // Songs are matched by title because the query's order is not checked; durations are
            // the seconds written.
            assertEquals(song.getTitle().equals("Moon River") ? 150 : 95, song.getOriginalDuration());
        }
        // Only the Waltz and Tango templates have a song of the matching genre, so only they are
        // expected to name themselves as applicable media.
        for (Template template : Template.getAllByType(TemplateType.Dance)) {
            if (template.getName().equals("Waltz") || template.getName().equals("Tango")) {
                assertEquals(template.getName(), MediaHelper.getApplicableMediaText(template));
            }
        }
    }
}
