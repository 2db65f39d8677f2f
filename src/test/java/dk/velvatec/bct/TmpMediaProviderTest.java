package dk.velvatec.bct;

import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.model.Media;
import dk.velvatec.bct.shared.model.Settings;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TmpMediaProviderTest {
    @Rule public TemporaryFolder mMusic = new TemporaryFolder();

    static String show(List<Media> list) {
        StringBuilder b = new StringBuilder();
        for (Media m : list) b.append("[").append(m.getMediaStoreId()).append(" ").append(m.getTitle()).append(" n=").append(m.getNumberOfSongs())
                .append(" genre=").append(m.getGenre()).append(" dur=").append(m.getOriginalDuration()).append(" bpm=").append(m.getOriginalTempo())
                .append(" mime=").append(m.getMimeType()).append(" path=").append(m.getMediaStoreFilePath()).append("] ");
        return b.toString();
    }

    @Test
    public void collections() throws Exception {
        File root = mMusic.getRoot();
        TestSongs.writeSong(root, "Moon River", 150, "Waltz", 29);
        TestSongs.writeSong(new File(root, "Latin"), "Rumba One", 100, "Rumba", 25);
        Files.write(new File(root, "Party.m3u").toPath(), "Latin/Rumba One.wav\nMoon River.wav\n".getBytes());
        TestApp.start(root);
        System.out.println("mediaFolder=" + Settings.getInstance().getMediaFolder());
        for (MediaType t : new MediaType[]{MediaType.Song, MediaType.Playlist, MediaType.Album, MediaType.Genre, MediaType.Folder}) {
            System.out.println(t + ": " + show(MediaHelper.getAllMediaItems(t)));
        }
        System.out.println("allFolders: " + show(MediaHelper.getAllMediaFolders()));
        assertEquals(2, MediaHelper.getAllMediaItems(MediaType.Song).size());
        assertEquals(1, MediaHelper.getAllMediaItems(MediaType.Playlist).size());
        assertEquals(2, MediaHelper.getAllMediaItems(MediaType.Genre).size());

        TestSongs.writeSong(root, "Blue Tango", 95, "Tango", 32);
        MediaHelper.refreshSongs();
        TestApp.settle();
        System.out.println("after refresh: " + show(MediaHelper.getAllMediaItems(MediaType.Song)));
        assertEquals(3, MediaHelper.getAllMediaItems(MediaType.Song).size());
        assertEquals(3, MediaHelper.getAllMediaItems(MediaType.Genre).size());
    }
}
