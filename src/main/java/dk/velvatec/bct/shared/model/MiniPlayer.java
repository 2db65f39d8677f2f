/*
 * Plays songs through one audio engine that is created on the first play and then reused; any
 * media that is not a Song is ignored.
 */
package dk.velvatec.bct.shared.model;

public class MiniPlayer {
	private AudioEngine mAudioEngine;

	public void play(Media mediaItem) {
		if (mediaItem instanceof Song) {
			if (mAudioEngine == null) {
				mAudioEngine = new AudioEngine((Song)mediaItem);
			}

			mAudioEngine.startPlayback((Song)mediaItem);
			// The speed is set after playback starts and is taken from the Song on every call.
			mAudioEngine.setSpeed(((Song)mediaItem).getSpeed());
		}
	}

	public void stop() {
		if (mAudioEngine != null) {
			mAudioEngine.stopPlayback();
		}
	}

}
