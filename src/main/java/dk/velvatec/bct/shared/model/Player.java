/*
 * Plays the songs for one step's player item and drives its timing with handlers on the main
 * looper. The constructor works out the run length and fade length, then picks songs. start enters
 * the Playing state, plays the first song and arms up to three callbacks: one ends the run at the
 * effective duration, one begins fading that many fade seconds before the end, and a 100 ms tick
 * refreshes the item's display fields and, for interval templates, moves on to the next song.
 * Timing is kept as pairs of a wall-clock start and an accumulated elapsed total, so pausing and
 * resuming re-arm the timers for only the time left. On stopping, the played songs are logged on
 * the item and passed to the listener.
 */
package dk.velvatec.bct.shared.model;

import android.os.Handler;
import android.os.Looper;

import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.PlayerState;
import dk.velvatec.bct.shared.enums.TemplateType;
import dk.velvatec.bct.shared.helpers.DurationHelper;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.helpers.TempoHelper;
import dk.velvatec.bct.shared.interfaces.PlayerListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class Player  
{
	// Timers
	private Handler mEnterStoppedStateTimer;
	private Handler mEnterFadingStateTimer;
	private Handler mFadeTimer;
	private Handler mDisplayPlayerInformationTimer;
	
	// Timer start/end and other durations
	private double enterStoppedStateTimerStartSeconds    = 0;
	/**
	 * Each start field holds the wall-clock second its timer was last armed, and each elapsed
	 * field sums the spans run before earlier pauses; together they give the player time and the
	 * delay left when a timer is re-armed.
	 */
	private double enterStoppedStateTimerElapsedSeconds  = 0;
	
	private double enterFadingStateTimerStartSeconds     = 0;
	private double enterFadingStateTimerElapsedSeconds   = 0;
	
	private double fadeTimerStartSeconds                 = 0;
	/**
	 * Run length in seconds, taken from the step and possibly replaced by a song's length or by a
	 * tempo change; the stop timer fires when the player time reaches it.
	 */
	private double effectiveDurationSeconds              = 0;
	private double fadeDurationSeconds                   = 0;
	/**
	 * Runs from 1 down to 0; it is reset to 1 for each song and lowered by each fade tick.
	 */
	private double currentVolume                         = 1;
	private double currentSpeed                          = 1;
	private boolean playbackPaused                       = false;
	
	private AudioEngine mAudioEngine;
	private PlayerItem mPlayerItem;
	private ArrayList<Song> mCurrentSongs                = new ArrayList<>();
	/**
	 * Index into mCurrentSongs; it is -1 until prepareAndPlayNextSong advances it for the first
	 * song.
	 */
	private int currentSongIndex                         = -1;
	private PlayerListener mDelegate;
	public PlayerState currentPlayerState                = PlayerState.Stopped;
	
	
	/**
	 * A null list keeps the empty list, so songs are picked here. setupDurations must run before
	 * setupSongs, which reads effectiveDurationSeconds to choose between one song and an interval
	 * list and may replace it with a song's length.
	 */
	public Player(PlayerItem playerItem, ArrayList<Song> songList, PlayerListener playerListener)
	{
		mPlayerItem         = playerItem;
		mDelegate           = playerListener;
		
		if (songList != null)
			mCurrentSongs       = songList;
		
		setupDurations();
		setupSongs();
	}
	
	
	private Song getCurrentSong()
	{
		if (mCurrentSongs.size() > 0)
			return mCurrentSongs.get(currentSongIndex);
		
		return null;
	}
	
	
	public ArrayList<Song> getCurrentSongs()
	{
		return mCurrentSongs;
	}
	
	
	/**
	 * The engine is built with the first song and then reused for every later song.
	 */
	private void startPlayback(Song song)
	{
		if (mAudioEngine == null)
			mAudioEngine = new AudioEngine(song);
		
		mAudioEngine.startPlayback(song);
	}
	
	
	private void stopPlayback()
	{
		if (mAudioEngine != null)
			mAudioEngine.stopPlayback();
	}
	
	
	private void togglePlayback()
	{
		if (mAudioEngine != null)
			mAudioEngine.togglePlayback();
	}
	
	
	/**
	 * With no engine yet, playback counts as ended.
	 */
	private boolean isPlaybackEnded()
	{
		if (mAudioEngine != null)
			return mAudioEngine.isPlaybackEnded();
		
		return true;
	}
	
	
	private void setVolume(float volume)
	{
		if (mAudioEngine != null)
			mAudioEngine.setVolume(volume);
	}
	
	
	//
	// Set up stuff
	//
	
	private void setupDurations()
	{
		Session currentSession = SharedApplication.getCurrentSession();
		
		if (currentSession != null)
		{
			// The run length is drawn from min up to max minus one, since nextInt excludes its
			// bound: min 60 and max 90 give 60 to 89 seconds. With no session both durations stay
			// 0, and a fade of 0 means fading is never armed.
			int randomDuration = mPlayerItem.getStep().getEffectiveMaxDuration() - mPlayerItem.getStep().getEffectiveMinDuration();
		
			effectiveDurationSeconds = mPlayerItem.getStep().getEffectiveMinDuration();
			
			if (randomDuration > 0)
				effectiveDurationSeconds += new Random().nextInt(randomDuration);
			
			// With individual durations the step's fade plus the session offset is used; otherwise
			// every step uses the session's fade.
			if (DurationHelper.isIndividualDurationsEnabled(currentSession))
				fadeDurationSeconds	= mPlayerItem.getStep().getApplicableFadeDuration() + currentSession.getFadeDurationOffset();
			else
				fadeDurationSeconds = currentSession.getFadeDuration();
		}
	}
	
	
	private Song getValidSong()
	{
		// Picks a random song that the listener has not marked used, then marks it. When every
		// valid song is used, all are unmarked and the pool becomes every song except the most
		// recently used one, unless there is only one song: with A, B and C all used and B last,
		// the pick is A or C. Returns null when the step has no valid songs.
		ArrayList<Song> songs = MediaHelper.getValidSongs(mPlayerItem.getStep(), true, false);

		if (songs != null && songs.size() != 0)
		{
			ArrayList<Song> unusedSongs = new ArrayList<>();
			
			for (Song song : songs)
				if (!mDelegate.songHasBeenUsed(song.getMediaStoreFilePath()))
					unusedSongs.add(song);
			
			if (unusedSongs.size() == 0)
				for (Song song : songs)
				{
					mDelegate.removeFromUsedSongs(song.getMediaStoreFilePath());
					
					if (songs.size() == 1 || !mDelegate.isMostRecentlyUsedSong(song.getMediaStoreFilePath()))
						unusedSongs.add(song);
				}
			
			Song song = unusedSongs.get(new Random().nextInt(unusedSongs.size()));
			mDelegate.addToUsedSongs(song.getMediaStoreFilePath());
			
			return song;
		}
		
		return null;
	}
	
	
	private void setupSongs()
	{
		Song song;
		
		// Songs passed to the constructor skip picking; then only a full-song duration is
		// resolved, from the first song's length.
		if (mCurrentSongs.size() == 0)
		{
			// A full-song duration or a non-interval template plays one song, and a full-song
			// duration then takes that song's playback length as the run length.
			if (effectiveDurationSeconds == Constants.DurationFullSong || mPlayerItem.getStep().getTemplateType() != TemplateType.Interval)
			{
				song = getValidSong();
				
				if (song != null)
				{
					mCurrentSongs.add(song);
					
					if (effectiveDurationSeconds == Constants.DurationFullSong)
						effectiveDurationSeconds = song.getPlaybackDuration();
				}
			}
			else
			{
				// Interval steps gather songs until their original lengths cover 1.25 times the
				// run length: 200 seconds gives 250, and songs of 120, 100 and 90 seconds leave
				// 130, 30 and -60, so the loop stops after three. A null song ends the loop early.
				int songsDuration	= (int) (effectiveDurationSeconds * 1.25);
				
				do
				{
					song = getValidSong();
					
					if (song != null)
					{
						songsDuration -= song.getOriginalDuration();
						mCurrentSongs.add(song);
					}
					else
						break;
				} while (songsDuration > 0);
			}
		}
		else if (effectiveDurationSeconds == Constants.DurationFullSong)
			effectiveDurationSeconds = mCurrentSongs.get(0).getPlaybackDuration();
	}

	
	//
	// Public controls
	//
	
	public void setDelegate(PlayerListener playerListener)
	{
		mDelegate = playerListener;
	}
	
	
	public void start()
	{
		enterPlayingState();
	}
	
	
	public void stop()
	{
		stopPlayback();
		// Elapsed counters are kept; only playback and pending callbacks end.
		invalidateTimers();
	}
	
	
	public void finalizeLogInformation()
	{
		updatePlayerItemWithCurrentSong();
	}
	
	
	public void updatePlayerItemWithCurrentSong()
	{
		Song song = getCurrentSong();
		if (song != null)
		{
			song = song.copy();
			
			// The logged duration is the player time minus the playback durations of songs already
			// on the item: 300 seconds in, with one earlier song of 180, logs 120.
			double songsDuration = 0;
			
			if (mPlayerItem.mSongs != null)
				for (Song songToSum : mPlayerItem.mSongs)
					songsDuration += songToSum.getPlaybackDuration();
			
			song.setLogDuration(getCurrentPlayerTime() - songsDuration);
			// The logged tempo is the original tempo scaled by the current speed, so 120 at speed
			// 1.05 logs 126.
			song.setLogTempo(song.getOriginalTempo() * currentSpeed);
			
			mPlayerItem.addSong(song);
		}
	}
	
	
	private void displaySpeed(double speed)
	{
		currentSpeed = speed;
		mDelegate.updateSpeed(currentSpeed);
	}
	
	
	private void prepareAndPlayNextSong()
	{
		// The index stops at the last song, so once the list is used up the last song is started
		// again.
		if (currentSongIndex < mCurrentSongs.size() - 1)
			currentSongIndex++;
		
		// Once the item is marked started, its left sublines show title and artist instead of
		// media information.
		mPlayerItem.mStarted = true;
		Song song = getCurrentSong();
		
		if (song != null)
		{
			startPlayback(song);
			currentVolume   = 1;
			
			// The song's own speed is reported to the listener; with no song, speed 1 is reported.
			displaySpeed(song.getSpeed());
		}
		else
			displaySpeed(1);
	}
	
	
	public void setSpeed(double speed)
	{
		if (mAudioEngine != null)
			mAudioEngine.setSpeed(speed);
		
		currentSpeed	= speed;
		Song song		= getCurrentSong();
		
		if (song != null)
		{
			// The tempo before the change is kept so the remaining time can be rescaled from it.
			double playbackTempo = song.getPlaybackTempo();
			song.setPlaybackTempo(song.getOriginalTempo() * speed);
			
			// Only full-song steps are rescaled, since their run length follows the song's length;
			// fixed-length steps keep their end time.
			if (mPlayerItem.getStep().getApplicableDuration() == Constants.DurationFullSong)
				adjustPlaybackDurationForCurrentSong(playbackTempo);
		}
	}
	
	
	private void adjustPlaybackDurationForCurrentSong(double previousPlaybackTempo)
	{
		Song song = getCurrentSong();
		if (song != null)
		{
			int playbackTime = getCurrentPlayerRemainingTime();
			
			if (playbackTime > 0)
			{
				// Example: 120 going to 132 gives a difference of 12 and a proportion of 0.9, so 100
				// remaining seconds become 90.
				double tempoDifference	= song.getPlaybackTempo() - previousPlaybackTempo;
				double speedProportion	= 1 - (tempoDifference / previousPlaybackTempo);
				
				// The time already played is kept as it is, and only the remaining part is
				// rescaled.
				effectiveDurationSeconds = getCurrentPlayerTime() + (getCurrentPlayerRemainingTime() * speedProportion);
				
				// The times above are read before pausing, which adds the running span to the
				// elapsed time. A paused player's timers stay stopped until it resumes.
				if (!playbackPaused)
				{
					pauseTimers();
					resumeTimers();
				}
			}
		}
	}
	
	
	public void pausePlayback()
	{
		togglePlayback();
		// While the flag is set, getCurrentPlayerTime returns the elapsed total, which pauseTimers
		// updates next.
		playbackPaused = true;
		
		pauseTimers();
	}
	
	
	public void resumePlayback()
	{
		togglePlayback();
		// The flag is cleared before resumeTimers so the player time counts from the new start
		// seconds.
		playbackPaused = false;
		
		resumeTimers();
	}
	
	
	//
	// Timers and states
	//
	
	private void invalidateTimers()
	{
		// Only pending callbacks are removed; the handlers and elapsed counters remain, so
		// resumeTimers can re-arm from where timing stopped.
		if (mEnterStoppedStateTimer != null)
			mEnterStoppedStateTimer.removeCallbacks(enterStoppedStateRunnable);
		
		if (mEnterFadingStateTimer != null)
			mEnterFadingStateTimer.removeCallbacks(enterFadingStateRunnable);
		
		if (mFadeTimer != null)
			mFadeTimer.removeCallbacks(fadeRunnable);
		
		if (mDisplayPlayerInformationTimer != null)
			mDisplayPlayerInformationTimer.removeCallbacks(displayPlayerInformationRunnable);
	}
	
	
	private double getCurrentDateTimeSeconds()
	{
		// Whole seconds only: the milliseconds are divided as longs before the cast, so 12,999 ms
		// gives 12.0.
		return (double) (new Date().getTime() / 1000);
	}
	
	
	private void pauseTimers()
	{
		double currentDateTimeSeconds		= getCurrentDateTimeSeconds();
		
		// Adds the span since each timer was last armed to its elapsed total before the callbacks
		// are cancelled.
		enterStoppedStateTimerElapsedSeconds	+= currentDateTimeSeconds - enterStoppedStateTimerStartSeconds;
		enterFadingStateTimerElapsedSeconds		+= currentDateTimeSeconds - enterFadingStateTimerStartSeconds;
		
		invalidateTimers();
	}
	
	
	private void resumeTimers()
	{
		// Stopped has no case here, so in that state only the display tick restarts. In Fading,
		// the fade ticks are re-armed instead of the fading timer, which has already fired.
		switch (currentPlayerState)
		{
			case Playing:
				startEnterStoppedStateTimer();
				// As in enterPlayingState, a fade of 0 never arms fading.
				if (fadeDurationSeconds > 0)
					startEnterFadingStateTimer();
				break;
			case Fading:
				startEnterStoppedStateTimer();
				startFadeTimer();
				break;
		}
		
		startDisplayPlayerInformationTimer();
	}
	
	
	private void enterPlayingState()
	{
		// The state is set before the timers are armed, because resumeTimers reads it.
		currentPlayerState = PlayerState.Playing;
		
		prepareAndPlayNextSong();
		startEnterStoppedStateTimer();
		
		if (fadeDurationSeconds > 0)
			startEnterFadingStateTimer();
		
		startDisplayPlayerInformationTimer();
	}
	
	
	private void enterFadingState()
	{
		// The stop timer stays armed, so fading lasts until the run length ends.
		currentPlayerState = PlayerState.Fading;
		startFadeTimer();
	}
	
	
	private void enterStoppedState()
	{
		currentPlayerState = PlayerState.Stopped;
		// stop() cancels every timer, including the display tick, so no later refresh overwrites
		// the final duration text set below.
		stop();
		
		mPlayerItem.mDisplayDuration				= DurationHelper.getDurationTextForSeconds((int) effectiveDurationSeconds);
		mPlayerItem.mDisplayRemainingDuration		= "";
		updatePlayerItemWithCurrentSong();

		// A null song list on the item reaches the listener as an empty list.
		ArrayList<Song> songs = (mPlayerItem.mSongs != null ? mPlayerItem.mSongs : new ArrayList<Song>());
		
		mDelegate.didPlaySongs(songs);
	}
	
	
	private void displayPlayerInformation()
	{
		Song currentSong = getCurrentSong();
		if (currentSong != null)
		{
			mPlayerItem.mDisplayTitle		= currentSong.getTitle();
			mPlayerItem.mDisplayArtist		= currentSong.getArtist();
			mPlayerItem.mDisplayTempo		= getCurrentPlayerTempo();
		}
		
		mPlayerItem.mDisplayDuration				= DurationHelper.getDurationTextForSeconds(getCurrentPlayerTime());
		// The remaining time is passed negated, while the elapsed time above is passed as it is.
		mPlayerItem.mDisplayRemainingDuration		= DurationHelper.getDurationTextForSeconds(-getCurrentPlayerRemainingTime());
		
		mDelegate.refreshPlayerInformation();
	}
	
	
	//
	// Handlers and Runnables
	//
	
	private Runnable displayPlayerInformationRunnable = new Runnable()
	{
		public void run()
		{
			// Interval steps chain their songs: when the engine reports that the current song has
			// ended, it is logged and the next one starts. Other steps leave the end to the stop
			// timer.
			if (isPlaybackEnded() && mPlayerItem.getStep().getTemplateType() == TemplateType.Interval)
			{
				updatePlayerItemWithCurrentSong();
				prepareAndPlayNextSong();
			}
			
			displayPlayerInformation();
			
			// The tick re-posts itself every 100 ms until invalidateTimers removes it.
			mDisplayPlayerInformationTimer.postDelayed(displayPlayerInformationRunnable, 100);
		}
	};
	
	
	private void startDisplayPlayerInformationTimer()
	{
		// Each start creates a new handler on the main looper, so the runnables run on the UI
		// thread.
		mDisplayPlayerInformationTimer	= new Handler(Looper.getMainLooper());
		mDisplayPlayerInformationTimer.postDelayed(displayPlayerInformationRunnable, 100);
	}
	
	
	private Runnable enterStoppedStateRunnable = new Runnable()
	{
		public void run()
		{
			enterStoppedState();
		}
	};
	
	
	private void startEnterStoppedStateTimer()
	{
		enterStoppedStateTimerStartSeconds = getCurrentDateTimeSeconds();
		
		mEnterStoppedStateTimer	= new Handler(Looper.getMainLooper());
		// The delay is the run length minus the time already run, truncated to whole seconds
		// before multiplying: 180 with 45 elapsed waits 135,000 ms.
		mEnterStoppedStateTimer.postDelayed(enterStoppedStateRunnable, (long) (effectiveDurationSeconds - enterStoppedStateTimerElapsedSeconds) * 1000);
	}
	
	
	private Runnable enterFadingStateRunnable = new Runnable()
	{
		public void run()
		{
			enterFadingState();
		}
	};
	
	
	private void startEnterFadingStateTimer() 
	{
		enterFadingStateTimerStartSeconds	= getCurrentDateTimeSeconds();
		// Fading begins fadeDurationSeconds before the end: 180 with a 10-second fade and nothing
		// elapsed waits 170 seconds, and a result of 0 or less starts fading at once.
		double seconds						= effectiveDurationSeconds - fadeDurationSeconds - enterFadingStateTimerElapsedSeconds;
		
		mEnterFadingStateTimer	= new Handler(Looper.getMainLooper());
		
		if (seconds > 0)
			mEnterFadingStateTimer.postDelayed(enterFadingStateRunnable, (long) seconds * 1000);
		else
			mEnterFadingStateTimer.post(enterFadingStateRunnable);
	}
	
	
	private Runnable fadeRunnable = new Runnable()
	{
		public void run()
		{
			fadeVolume();
			
			mFadeTimer.postDelayed(fadeRunnable, 100);
		}
	};
	
	
	private void startFadeTimer()
	{
		// The start is reset on every arm, including after a resume, so the fade step is measured
		// from the latest arm.
		fadeTimerStartSeconds = getCurrentDateTimeSeconds();
		
		mFadeTimer = new Handler(Looper.getMainLooper());
		mFadeTimer.postDelayed(fadeRunnable, 100);
	}
	
	
	//
	// Volume fading
	//
	
	private void fadeVolume()
	{
		double seconds  = getCurrentDateTimeSeconds() - fadeTimerStartSeconds;
		
		// Each tick removes more volume as the fade goes on; the fixed term below still lowers the
		// volume when seconds is 0. A fadeDurationSeconds of 0 would divide by zero, but
		// enterPlayingState and resumeTimers only arm fading when it is above 0.
		currentVolume  -= (currentVolume * seconds) / fadeDurationSeconds / fadeDurationSeconds;
		// With a 10-second fade, volume 0.9 and 5 seconds in, one tick gives 0.9 − 0.045 − 0.0009
		// = 0.8541.
		currentVolume  -= 0.009 / fadeDurationSeconds;
		
		// Values below 0.0001 snap to silence so the volume reaches exactly 0.
		if (currentVolume < 0.0001)
			currentVolume = 0;
		
		setVolume((float) currentVolume);
	}
	
	
	//
	// Controlling tempo
	//
	
	public void increaseTempo(boolean individualTempiEnabled)
	{
		Song song = getCurrentSong();
		if (song != null)
		{
			// With individual tempi the speed is one beat per minute above the current playback
			// tempo, relative to the original, so 120 becomes 121/120. Otherwise it is the next 5
			// percent step: speed 1.00 gives floor(105.01 / 5) / 20 = 1.05, and 1.03 also gives
			// 1.05. The result is capped at 1.25 and only reported to the listener.
			double speed = individualTempiEnabled ? (song.getPlaybackTempo() + 1) / song.getOriginalTempo() : (Math.floor((currentSpeed * 100 + 5.01) / 5)) / 20;
			
			if (speed > 1.25)
				speed = 1.25;
			
			mDelegate.updateSpeed(speed);
		}
	}
	
	
	public void decreaseTempo(boolean individualTempiEnabled)
	{
		Song song = getCurrentSong();
		if (song != null)
		{
			// Mirrors increaseTempo: speed 1.00 gives floor(95.01 / 5) / 20 = 0.95, and 1.03 also
			// gives 0.95. The lower bound is 0.75.
			double speed = individualTempiEnabled ? (song.getPlaybackTempo() - 1) / song.getOriginalTempo() : (Math.floor((currentSpeed * 100 - 4.99) / 5)) / 20;
			
			if (speed < 0.75)
				speed = 0.75;
			
			mDelegate.updateSpeed(speed);
		}
	}

	
	//
	// Time and tempo info
	//
	
	private int getCurrentPlayerTime()
	{
		// While paused, the elapsed time already holds the span up to the pause.
		return (int) ((playbackPaused ? 0 : getCurrentDateTimeSeconds() - enterStoppedStateTimerStartSeconds) + enterStoppedStateTimerElapsedSeconds);
	}
	
	
	private int getCurrentPlayerRemainingTime()
	{
		// The run length is truncated before the subtraction, and the result turns negative once
		// the player time passes it.
		return (int) effectiveDurationSeconds - getCurrentPlayerTime();
	}
	
	
	private String getCurrentPlayerTempo()
	{
		Song currentSong = getCurrentSong();
		
		if (currentSong != null)
		{
			// An empty string is returned when there is no song or the scaled tempo is not
			// positive.
			double playbackTempo = currentSong.getOriginalTempo() * currentSpeed;
		
			if (playbackTempo > 0)
				return TempoHelper.getTempoInformationText(currentSong.getOriginalTempo(), playbackTempo);
		}
		
		return "";
	}
}
