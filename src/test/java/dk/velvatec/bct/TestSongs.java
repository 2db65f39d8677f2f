package dk.velvatec.bct;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Writes short silent songs for tests: mono 16-bit PCM WAV files at 8 kHz, tagged (ID3 chunk) with
 * title, artist, genre and BPM, which jaudiotagger and MediaStoreProvider read back.
 */
public final class TestSongs {

    private static final int SAMPLE_RATE = 8000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2; // mono, 16-bit
    private static final Logger JAUDIOTAGGER_LOGGER = Logger.getLogger("org.jaudiotagger");

    private TestSongs() {
    }

    /**
     * Writes folder/fileName (".wav" is added if missing) holding the given number of seconds of
     * silence and returns the file. The silence is all zero bytes, written as a sparse file, so it
     * takes almost no disk space. A null or empty tag value is left out.
     */
    public static File writeSong(File folder, String fileName, int seconds, String title, String artist,
                                 String genre, int bpm) throws Exception {
        if (!fileName.toLowerCase().endsWith(".wav")) fileName += ".wav";
        folder.mkdirs();
        File file = new File(folder, fileName);
        // For example, 150 seconds give 150 × 16000 = 2,400,000 bytes; the int overflows beyond
        // about 134,000 seconds.
        int dataSize = seconds * BYTES_PER_SECOND;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes: the other 36 header bytes plus
        // the data.
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataSize).put("WAVE".getBytes("US-ASCII"));
        // A PCM format chunk is 16 bytes long.
        header.put("fmt ".getBytes("US-ASCII")).putInt(16)
                .putShort((short) 1)           // PCM
                .putShort((short) 1)           // mono
                .putInt(SAMPLE_RATE)
                .putInt(BYTES_PER_SECOND)
                .putShort((short) 2)           // block align
                .putShort((short) 16);         // bits per sample
        header.put("data".getBytes("US-ASCII")).putInt(dataSize);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Truncating first keeps no bytes or tag from an earlier file of the same name.
            out.setLength(0);
            out.write(header.array());
            // Extending the length leaves the data as zero bytes, which is silence.
            out.setLength(44L + dataSize);
        }

        // jaudiotagger logs "Unable to find any metadata tags" and "Writing tag to file:Done" as SEVERE.
        Level level = JAUDIOTAGGER_LOGGER.getLevel();
        JAUDIOTAGGER_LOGGER.setLevel(Level.OFF);
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            set(tag, FieldKey.TITLE, title);
            set(tag, FieldKey.ARTIST, artist);
            set(tag, FieldKey.GENRE, genre);
            // A BPM of zero or less leaves the BPM tag out.
            if (bpm > 0) set(tag, FieldKey.BPM, String.valueOf(bpm));
            // commit writes the tag into the file.
            audioFile.commit();
        } finally {
            // The earlier level is restored, so the level that TestApp.start sets stays in force.
            JAUDIOTAGGER_LOGGER.setLevel(level);
        }
        return file;
    }

    /** Same, with the title used as the file name and the artist "Test Artist". */
    public static File writeSong(File folder, String title, int seconds, String genre, int bpm) throws Exception {
        return writeSong(folder, title, seconds, title, "Test Artist", genre, bpm);
    }

    private static void set(Tag tag, FieldKey key, String value) throws Exception {
        if (value != null && !value.isEmpty()) tag.setField(key, value);
    }
}
