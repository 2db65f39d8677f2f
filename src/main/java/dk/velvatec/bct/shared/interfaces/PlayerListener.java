package dk.velvatec.bct.shared.interfaces;

import dk.velvatec.bct.shared.model.Song;

import java.util.ArrayList;

/**
 * Callbacks from playback to its host; songs are identified by their media store file path.
 */
public interface PlayerListener {
    void addToUsedSongs(String mediaStoreFilePath);
    void didPlaySongs(ArrayList<Song> songs);
    void pauseSession();
    void refreshPlayerInformation();
    void removeFromUsedSongs(String mediaStoreFilePath);
    boolean songHasBeenUsed(String mediaStoreFilePath);
    boolean isMostRecentlyUsedSong(String mediaStoreFilePath);
    void updateSpeed(double tempoFactor);
}
