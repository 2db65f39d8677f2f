package dk.velvatec.bct.shared.interfaces;

import dk.velvatec.bct.shared.model.Song;

import java.util.ArrayList;

/**
 * Callbacks from playback to its host; songs are identified by title, except the most-recent check
 * which takes a media file name.
 */
public interface PlayerListener {
    void addToUsedSongs(String title);
    void didPlaySongs(ArrayList<Song> songs);
    void pauseSession();
    void refreshPlayerInformation();
    void removeFromUsedSongs(String title);
    boolean songHasBeenUsed(String title);
    boolean isMostRecentlyUsedSong(String mediaFileName);
    void updateSpeed(double tempoAdjustment);
}
