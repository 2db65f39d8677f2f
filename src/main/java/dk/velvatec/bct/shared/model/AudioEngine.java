/*
 * Plays one song through a back end chosen at construction from the song's MIME type and sample
 * rate: either the native methods of the library loaded below, or an ExoPlayer, with a MediaPlayer
 * branch handled as well. Each public method switches on that fixed engine type and forwards to
 * the matching back end. The Java-side players are built lazily in startPlayback and released and
 * nulled in stopPlayback. Until startPlayback runs, toggling, volume and speed do nothing on those
 * engines, and isPlaybackEnded reports true. Call startPlayback first, then adjust playback, then
 * call stopPlayback.
 */
package dk.velvatec.bct.shared.model;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;

import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.AudioEngineType;

import java.io.IOException;

public class AudioEngine {
    static {
        // Runs once when the class is initialised; if loading fails, the UnsatisfiedLinkError
        // surfaces on first use and the class cannot be used afterwards.
        System.loadLibrary("SuperpoweredPlayer");
    }

    /**
     * Resolved against the library loaded above; the Superpowered branches forward to these and
     * keep no Java-side player state.
     */
    private native void sppPlay(String filePath);
    private native void sppTogglePlayback();
    private native void sppStop();
    private native void sppSetVolume(float volume);
    private native void sppSetSpeed(float speed);
    private native boolean sppIsPlaybackEnded();

    //region Variables
    private final AudioEngineType mAudioEngineType;
    /**
     * Both players are created lazily in startPlayback and set back to null by stopPlayback; every
     * other method checks for null before using them.
     */
    private MediaPlayer mMediaPlayer;
    private SimpleExoPlayer mExoPlayer;
    //endregion

    private boolean isSuperpoweredOK(Song song) {
        // Requires a non-null MIME type, since equals is called on it; WMA, FLAC and Ogg always go
        // to ExoPlayer, whatever their sample rate.
        if (song.getMimeType().equals("audio/x-ms-wma") || song.getMimeType().equals("audio/flac") || song.getMimeType().equals("audio/ogg")) {
            return false;
        }
        // A rate of zero or less is accepted, otherwise only 32000, 44100 and 48000 pass:
        // audio/mpeg at 44100 gives Superpowered, at 22050 ExoPlayer.
        if (song.getSampleRate() <= 0 || song.getSampleRate() == 32000 || song.getSampleRate() == 44100 || song.getSampleRate() == 48000) {
            return true;
        }
        return false;
    }

    public AudioEngine(Song song) {
        // Fixed for the life of the object, so later startPlayback calls use this engine even for
        // a different song; a song needing another engine needs a new AudioEngine.
        mAudioEngineType = isSuperpoweredOK(song) ?
                AudioEngineType.Superpowered :
                AudioEngineType.ExoPlayer;
    }

    public void startPlayback(Song song) {
        switch (mAudioEngineType) {
            case Superpowered:
                sppPlay(song.getMediaStoreFilePath());
                break;
            case MediaPlayer:
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                // prepare is synchronous, so this blocks until the source is ready; after an
                // IOException nothing plays and isPlaybackEnded reports true because the player is
                // not playing.
                try {
                    mMediaPlayer.setDataSource(song.getMediaStoreFilePath());
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } catch (IOException exception) {
                    // Playback failures are ignored
                }
                break;
            case ExoPlayer:
                if (mExoPlayer == null) {
                    // Built with the current activity from SharedApplication as its context.
                    mExoPlayer = new SimpleExoPlayer.Builder(SharedApplication.getActivity()).build();
                }
                MediaItem mediaItem = MediaItem.fromUri(song.getMediaStoreFilePath());
                // addMediaItem appends to the player's playlist; because stopPlayback releases and
                // discards the player, a start after a stop begins with a fresh, empty playlist.
                mExoPlayer.addMediaItem(mediaItem);
                mExoPlayer.prepare();
                mExoPlayer.play();
                break;
            default:
                break;
        }
    }

    public void stopPlayback() {
        switch (mAudioEngineType) {
            case Superpowered:
                sppStop();
                break;
            case MediaPlayer:
                if (mMediaPlayer != null) {
                    // stop is called only on a playing player; release runs either way, and
                    // nulling the field lets the next startPlayback build a new one.
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                break;
            case ExoPlayer:
                if (mExoPlayer != null) {
                    if (mExoPlayer.isPlaying()) {
                        mExoPlayer.stop();
                    }
                    mExoPlayer.release();
                    mExoPlayer = null;
                }
                break;
            default:
                break;
        }
    }

    public void togglePlayback() {
        switch (mAudioEngineType) {
            case Superpowered:
                sppTogglePlayback();
                break;
            case MediaPlayer:
                // Does nothing before startPlayback or after stopPlayback, since no player exists
                // then.
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                    } else {
                        mMediaPlayer.start();
                    }
                }
                break;
            case ExoPlayer:
                if (mExoPlayer != null) {
                    if (mExoPlayer.isPlaying()) {
                        mExoPlayer.pause();
                    } else {
                        mExoPlayer.play();
                    }
                }
                break;
            default:
                break;
        }
    }

    public boolean isPlaybackEnded() {
        switch (mAudioEngineType) {
            case Superpowered:
                return sppIsPlaybackEnded();
            case MediaPlayer:
                // Ended here means not currently playing, so a paused, never started or stopped
                // MediaPlayer or ExoPlayer also reports true.
                return mMediaPlayer == null ||
                       !mMediaPlayer.isPlaying();
            case ExoPlayer:
                return mExoPlayer == null ||
                       !mExoPlayer.isPlaying();
            default:
                return true;
        }
    }

    public void setVolume(float volume) {
        switch (mAudioEngineType) {
            case Superpowered:
                sppSetVolume(volume);
                break;
            case MediaPlayer:
                if (mMediaPlayer != null) {
                    // MediaPlayer takes separate left and right gains; the same value goes to
                    // both.
                    mMediaPlayer.setVolume(volume, volume);
                }
                break;
            case ExoPlayer:
                if (mExoPlayer != null) {
                    mExoPlayer.setVolume(volume);
                }
                break;
            default:
                break;
        }
    }

    public void setSpeed(double speed) {
        switch (mAudioEngineType) {
            case Superpowered:
                // Narrowed from double to float for every engine; on the Java engines the value is
                // dropped when no player exists yet and is not reapplied later, so call this after
                // startPlayback.
                sppSetSpeed((float) speed);
                break;
            case MediaPlayer:
                if (mMediaPlayer != null) {
                    PlaybackParams playbackParams = new PlaybackParams();
                    playbackParams.setSpeed((float) speed);
                    mMediaPlayer.setPlaybackParams(playbackParams);
                }
                break;
            case ExoPlayer:
                if (mExoPlayer != null) {
                    PlaybackParameters playbackParameters = new PlaybackParameters((float) speed);
                    mExoPlayer.setPlaybackParameters(playbackParameters);
                }
                break;
            default:
                break;
        }
    }
}
