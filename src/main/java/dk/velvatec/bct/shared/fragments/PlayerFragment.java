/*
 * Runs a training session as a dialog that plays the session's steps one by one and ends by saving
 * the session and writing a log. Each step is a PlayerItem row in the list adapter. startPlayer
 * builds a new Player for one row and registers this fragment as its PlayerListener. The Player
 * reports back through didPlaySongs, which stores the songs on the row and moves to the next row,
 * or calls stopPlayer after the last one. mCurrentlyPlayingIndex marks the active row and is -1
 * once the session has stopped. The Player, the set of used songs and, across recreation, the list
 * adapter live in SharedApplication, so a recreated fragment picks them up again in onCreate.
 */
package dk.velvatec.bct.shared.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedActivity;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.PlayerState;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.LogHelper;
import dk.velvatec.bct.shared.helpers.SequenceHelper;
import dk.velvatec.bct.shared.helpers.TempoHelper;
import dk.velvatec.bct.shared.interfaces.PlayerListener;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Log;
import dk.velvatec.bct.shared.model.Player;
import dk.velvatec.bct.shared.model.PlayerItem;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Song;
import dk.velvatec.bct.shared.views.AlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Implements PlayerListener so the running Player can report finished songs and tempo changes back
 * here. The toolbar click listener handles pause, play, note and rate; other toolbar items go to
 * the base class.
 */
public class PlayerFragment extends ListFragment implements PlayerListener, Toolbar.OnMenuItemClickListener {

    /**
     * Keys for the saved instance state. PARAM_LOG_ID is written only after a log exists, so
     * onCreate checks for it with containsKey.
     */
    private final String PARAM_CURRENTLY_PLAYING_INDEX = "currentlyPlayingIndex";
    private final String PARAM_SESSION_START_DATE = "sessionStartDate";
    private final String PARAM_MOST_RECENTLY_ADDED_SONG = "mostRecentlyAddedSong";
    private final String PARAM_IS_PAUSED = "isPaused";
    private final String PARAM_LOG_ID = "logId";

    /**
     * Adapter position of the step being played; -1 after stopPlayer. Most methods check for >= 0
     * and do nothing for the stopped session.
     */
    private int mCurrentlyPlayingIndex = 0;
    /**
     * Start time in epoch milliseconds, taken on first creation and kept across recreation.
     * stopPlayer stores it on the session and passes it to the log.
     */
    private long mSessionStartDate;
    private Session mSession;
    private Log mLog;
    /**
     * Changed only by the toolbar update methods, and there only in the full version. onStart uses
     * it to rebuild the right menu, and the help text depends on it.
     */
    private boolean mIsPaused;
    /**
     * Set in onCreateView when the fragment is restored but SharedApplication holds no adapter.
     * onStart then skips all setup, and onResume closes the dialog.
     */
    private boolean mShouldDismiss = false;
    private AppCompatSeekBar mVolumeSeekBar;
    private AppCompatSeekBar mTempoSeekBar;
    private View mVolumeControlsView;
    private View mTempoControlsView;

    /**
     * Path last passed to addToUsedSongs; kept in the saved state for isMostRecentlyUsedSong.
     */
    private String mMostRecentlyAddedSong = null;

    private IntentFilter mIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Registered in onResume and unregistered in onPause, so it is active only while the dialog is
     * in front. The noisy-audio broadcast, such as headphones being unplugged, pauses playback
     * instead of letting it continue on the speaker.
     */
    private BroadcastReceiver mAudioBecomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                pauseSession();
        }
    };

    /**
     * Only the session id goes into the arguments; onCreate reloads the Session from it.
     */
    public static PlayerFragment newInstance(Session session) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("SessionId", session.getId());
        fragment.setArguments(arguments);
        return fragment;
    }

    public PlayerFragment() {
    }

    @Override
    public boolean onBackPressed() {
        handleBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The session is loaded before super.onCreate, so mSession is set by the time the base
        // class runs.
        if (getArguments() != null) {
            long sessionId = getArguments().getLong("SessionId");
            mSession = Session.getById(sessionId);
        }
        super.onCreate(savedInstanceState);

        // Restored after recreation: the fields come back from the bundle, and the adapter stored
        // by onSaveInstanceState is reused so its rows keep their song information. The surviving
        // Player is pointed at this new instance, because its old delegate is gone.
        if (savedInstanceState != null) {
            mCurrentlyPlayingIndex = savedInstanceState.getInt(PARAM_CURRENTLY_PLAYING_INDEX);
            mSessionStartDate = savedInstanceState.getLong(PARAM_SESSION_START_DATE);
            mMostRecentlyAddedSong = savedInstanceState.getString(PARAM_MOST_RECENTLY_ADDED_SONG);
            mIsPaused = savedInstanceState.getBoolean(PARAM_IS_PAUSED);
            // The log of a finished session is read back so its note can still be opened.
            if (savedInstanceState.containsKey(PARAM_LOG_ID)) {
                mLog = SharedApplication.getDBHelper().getLogById(savedInstanceState.getLong(PARAM_LOG_ID));
            }

            if (SharedApplication.getPlayerListAdapter() != null) {
                mListAdapter = SharedApplication.getPlayerListAdapter();
            }

            if (getPlayer() != null) {
                getPlayer().setDelegate(this);
            }

        } else {
            // First start only: volume keys control the music stream, a wake lock is taken, and
            // the used-songs set is emptied, so songs from an earlier session are not treated as
            // used in this one.
            getSharedActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            SharedApplication.acquireWakeLock();
            SharedApplication.setUsedSongs(new HashSet<String>());

            mSessionStartDate = new Date().getTime();
        }
    }

    private Player getPlayer() {
        return SharedApplication.getPlayer();
    }

    @Override
    protected int getLayout() {
        return R.layout.player_dialog;
    }

    @Override
    protected ArrayList<ListItem> getListItems() {
        ArrayList<ListItem> listItems = new ArrayList<>();
        listItems.addAll(SequenceHelper.getPlayerItemSequence());
        return listItems;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog's own back key goes through handleBackPressed, so a running session asks for
        // confirmation instead of closing at once.
        return new Dialog(getSharedActivity()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
    }

    /**
     * Both buttons only move the seek bar by 5 points, clamped to 0..100. Every progress change,
     * whether from a button, a drag or the initial setProgress, reaches changeVolume through
     * onProgressChanged. For example, progress 3 minus 5 gives max(0, -2) = 0.
     */
    private void setupVolumeControls(View volumeControlsLayout) {
        ImageButton decreaseVolumeButton = (ImageButton) volumeControlsLayout.findViewById(R.id.decrease_volume);
        decreaseVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newProgress = Math.max(0, mVolumeSeekBar.getProgress() - 5);
                mVolumeSeekBar.setProgress(newProgress);
            }
        });
        ImageButton increaseVolumeButton = (ImageButton) volumeControlsLayout.findViewById(R.id.increase_volume);
        increaseVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newProgress = Math.min(100, mVolumeSeekBar.getProgress() + 5);
                mVolumeSeekBar.setProgress(newProgress);
            }
        });
        mVolumeSeekBar = (AppCompatSeekBar) volumeControlsLayout.findViewById(R.id.seekbar_volume);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBarVolume, int progress, boolean fromUser) {
                changeVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBarVolume) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mVolumeSeekBar.setProgress(getStreamVolume());
    }

    /**
     * The tempo buttons do not move the bar themselves; they ask the Player to change tempo, and
     * the bar follows only if updateSpeed is called back. Each button does nothing when the bar is
     * already at its end. The flag passed says whether this session uses a separate tempo for each
     * step.
     */
    private void setupTempoControls(View tempoControlsLayout) {
        ImageButton decreaseTempoButton = (ImageButton) tempoControlsLayout.findViewById(R.id.decrease_tempo);
        decreaseTempoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTempoSeekBar.getProgress() > 0) {
                    Player player = getPlayer();
                    if (player != null) {
                        player.decreaseTempo(TempoHelper.isIndividualTempiEnabled(mSession));
                    }
                }
            }
        });
        ImageButton increaseTempoButton = (ImageButton) tempoControlsLayout.findViewById(R.id.increase_tempo);
        increaseTempoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTempoSeekBar.getProgress() < mTempoSeekBar.getMax()) {
                    Player player = getPlayer();
                    if (player != null) {
                        player.increaseTempo(TempoHelper.isIndividualTempiEnabled(mSession));
                    }
                }
            }
        });
        // Dragging changes the speed directly through changeSpeed.
        mTempoSeekBar = (AppCompatSeekBar) tempoControlsLayout.findViewById(R.id.seekbar_tempo);
        mTempoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                changeSpeed(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public String getToolbarTitle() {
        return mSession.getSessionNameWithSessionChanged();
    }

    @Override
    protected Menu getToolbarMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.menu_player_playing);
        return super.getToolbarMenu(toolbar);
    }

    @Override
    protected Drawable getToolbarNavigationIcon() {
        return ContextCompat.getDrawable(getSharedActivity(), R.drawable.ic_action_stop_dark);
    }

    private void handleBackPressed() {
        // A Player that exists and is not Stopped means the session is still running, so the user
        // must confirm ending it. Otherwise the dialog just closes.
        if (getPlayer() != null && getPlayer().currentPlayerState != PlayerState.Stopped) {
            endSession();
        } else {
            close();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press brings the selection back to the step that is playing, unless the session
        // has stopped.
        if (mCurrentlyPlayingIndex >= 0) {
            mListAdapter.selectPosition(mCurrentlyPlayingIndex);
        }
        return true;
    }

    @Override
    protected View.OnClickListener getToolbarNavigationOnClickListener(ListFragment fragment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        };
    }

    @Override
    public CharSequence getHelpMessage() {
        return HelpHelper.getHelpMessageForPlayer(mIsPaused);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restored without a shared adapter means no list state survived, so the dialog is marked
        // for closing in onResume.
        if (savedInstanceState != null && SharedApplication.getPlayerListAdapter() == null) {
            //If the player list adapter is null, don't show the playerDialog. Dismiss it...
            mShouldDismiss = true;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The controls are wired only when the dialog stays open. The tempo controls are hidden
        // outside the full version.
        if (view != null && !mShouldDismiss) {
            mVolumeControlsView = view.findViewById(R.id.volume_controls);
            mTempoControlsView = view.findViewById(R.id.tempo_controls);

            setupVolumeControls(mVolumeControlsView);
            setupTempoControls(mTempoControlsView);

            if (!SharedApplication.isFullVersion()) {
                mTempoControlsView.setVisibility(View.GONE);
            }
            // Turning off the item animator makes the frequent refreshPosition calls redraw rows
            // without animating.
            mDragListView.getRecyclerView().setItemAnimator(null);

            updateToolbar();
        }

        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_pause) {
            pauseSession();
            return true;
        } else if (item.getItemId() == R.id.menu_play) {
            resumeSession();
            return true;
        } else if (item.getItemId() == R.id.menu_note) {
            LogHelper.showLogNote(mLog);
            return true;
        } else if (item.getItemId() == R.id.menu_rate_app) {
            openReviewPage();
            return true;
        } else {
            return super.onMenuItemClick(item);
        }
    }

    private void setCurrentlyPlayingIndex(int newIndex) {
        mCurrentlyPlayingIndex = newIndex;
        if (newIndex >= 0) {
            mListAdapter.selectPosition(newIndex);
        } else {
            mListAdapter.clearSelection();
        }
    }

    @Override
    public void onListItemClick(ListItem listItem) {
        super.onListItemClick(listItem);
        if (SharedApplication.isFullVersion()) {
            if (mCurrentlyPlayingIndex >= 0) {
                if (getPlayer() != null) {
                    getPlayer().updatePlayerItemWithCurrentSong();
                }
                setCurrentlyPlayingIndex(mListAdapter.getPositionForListItem(listItem));
                updateSpeed(1);
                clearSubsequentSteps();
                startPlayer(mCurrentlyPlayingIndex);
            }
        }
    }

    /**
     * Returns the music stream volume as a percentage using integer division; for example, level 7
     * of 15 gives 700/15 = 46.
     */
    private int getStreamVolume() {
        AudioManager audioManager = (AudioManager) getSharedActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            return 100 * streamVolume / streamMaxVolume;
        }
        return 0;
    }

    private void changeVolume(int progress) {
        AudioManager audioManager = (AudioManager) getSharedActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Inverse of getStreamVolume, rounded to the nearest level: 46% of 15 gives 6.9, which
            // becomes 7, so reading the volume back and writing it keeps the level.
            int streamVolume = (int) Math.round((double) progress / 100.0 * (double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
        }
    }

    /**
     * Maps the tempo bar to a speed factor with 0 meaning 0.75. For example, progress 25 gives 1.0
     * and progress 50 gives 1.25.
     */
    private void changeSpeed(int progress) {
        if (getPlayer() != null) {
            double newTempo = (progress + 75.0) / 100.0;
            getPlayer().setSpeed(newTempo);
        }
    }

    /**
     * Ending asks first. Only the positive button finalizes the log information and stops; cancel
     * leaves playback untouched. With no Player, the dialog closes directly.
     */
    private void endSession() {
        if (getPlayer() != null) {
            AlertDialog alertDialog = new AlertDialog(R.string.end_your_session);
            alertDialog.setPositiveButton(R.string.end, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getPlayer() != null) {
                        getPlayer().finalizeLogInformation();
                        stopPlayer();
                    }
                }
            });
            alertDialog.setNegativeButton(R.string.cancel, null);
            alertDialog.show();
        } else {
            close();
        }
    }

    /**
     * Removes the dialog from the activity's dialog stack, then dismisses it. The dismiss leads to
     * onDismiss, which stops any Player.
     */
    private void close() {
        SharedActivity activity = SharedApplication.getActivity();
        if (activity != null) {
            activity.popDialogFragment();
        }
        this.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(PARAM_CURRENTLY_PLAYING_INDEX, mCurrentlyPlayingIndex);
        savedInstanceState.putLong(PARAM_SESSION_START_DATE, mSessionStartDate);
        savedInstanceState.putString(PARAM_MOST_RECENTLY_ADDED_SONG, mMostRecentlyAddedSong);
        savedInstanceState.putBoolean(PARAM_IS_PAUSED, mIsPaused);
        if (mLog != null) {
            savedInstanceState.putLong(PARAM_LOG_ID, mLog.getId());
        }
        // Hands the adapter to SharedApplication so the recreated fragment reuses it in onCreate,
        // together with the song information on its rows.
        SharedApplication.setPlayerListAdapter(mListAdapter);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mShouldDismiss) {
            // A current step with rows present means either a fresh show, where no Player exists
            // yet and one is started, or a recreation, where the surviving Player keeps playing
            // and only the scroll position and toolbar are restored. In every other case the
            // toolbar shows the stopped state.
            if (mCurrentlyPlayingIndex >= 0 && mListAdapter.getItemCount() > 0) {
                if (getPlayer() == null) {
                    startPlayer(mCurrentlyPlayingIndex);
                } else {
                    scrollToPosition(mCurrentlyPlayingIndex);

                    if (mIsPaused) {
                        updateBarsForPausedSession();
                    } else {
                        updateBarsForStartedSession();
                    }
                }
            } else {
                updateBarsForStoppedSession();
            }
        }
    }

    /**
     * The started and paused toolbars both use the stop icon. The play or pause menu, and the
     * matching mIsPaused value, are set only in the full version.
     */
    private void updateBarsForStartedSession() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.ic_action_stop_dark);
            mToolbar.getMenu().clear();

            if (SharedApplication.isFullVersion()) {
                mToolbar.inflateMenu(R.menu.menu_player_playing);
                mIsPaused = false;
            }
        }
    }

    private void updateBarsForPausedSession() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.ic_action_stop_dark);
            mToolbar.getMenu().clear();

            if (SharedApplication.isFullVersion()) {
                mToolbar.inflateMenu(R.menu.menu_player_paused);
                mIsPaused = true;
            }
        }
    }

    /**
     * The stopped toolbar uses a close icon and the stopped menu. The note item is hidden when the
     * log is not shown in settings. Volume and tempo controls disappear because nothing is
     * playing.
     */
    private void updateBarsForStoppedSession() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.ic_action_close_dark);
            mToolbar.getMenu().clear();
            mToolbar.inflateMenu(R.menu.menu_player_stopped);
            if (!Settings.getInstance().isShowLog()) {
                MenuItem menuItem = mToolbar.getMenu().findItem(R.id.menu_note);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }
            mVolumeControlsView.setVisibility(View.GONE);
            mTempoControlsView.setVisibility(View.GONE);
        }
    }

    private void openReviewPage() {
        // Opens this app's store page through the market URI scheme, built from the package name.
        Uri uri = Uri.parse("market://details?id=" + getSharedActivity().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getSharedActivity().startActivity(intent);
    }

    private void updateNowPlayingInformation() {
    }

    private void resumeSession() {
        if (getPlayer() != null) {
            getPlayer().resumePlayback();
        }

        updateBarsForStartedSession();
    }

    private void previousStep() {
        //Safety check...
        if (mCurrentlyPlayingIndex < 0) return;

        if (mCurrentlyPlayingIndex > 0) {
            setCurrentlyPlayingIndex(--mCurrentlyPlayingIndex);
            clearSubsequentSteps();
        }

        //Always start the player
        startPlayer(mCurrentlyPlayingIndex);
    }

    private void nextStep() {
        //Safety check...
        if (mCurrentlyPlayingIndex < 0) return;

        if (mCurrentlyPlayingIndex < mListAdapter.getItemCount() - 1) {
            setCurrentlyPlayingIndex(mCurrentlyPlayingIndex + 1);
        }

        //Always start the player
        startPlayer(mCurrentlyPlayingIndex);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissPlayer();
        super.onDismiss(dialog);
    }

    /**
     * Clears the shared reference as well as stopping, so getPlayer returns null afterwards.
     * startPlayer relies on this so that only one Player exists at a time.
     */
    private void dismissPlayer() {
        if (getPlayer() != null) {
            getPlayer().stop();
            SharedApplication.setPlayer(null);
        }
    }

    @Override
    public void onResume() {
        getSharedActivity().registerReceiver(mAudioBecomingNoisyReceiver, mIntentFilter);
        super.onResume();
        // Deferred until resume because of the mShouldDismiss flag set in onCreateView.
        if (mShouldDismiss) {
            close();
        }
    }

    @Override
    public void onPause() {
        getSharedActivity().unregisterReceiver(mAudioBecomingNoisyReceiver);
        super.onPause();
    }

    /**
     * Replaces any running Player with a new one for this row and the given songs, and registers
     * this fragment as its listener. The row's old song information is cleared, the row is
     * selected, and later rows are cleared before playback starts, so only finished steps show
     * songs.
     */
    private void startPlayer(int inStep, ArrayList<Song> inSongs) {
        dismissPlayer();
        PlayerItem inPlayerItem = (PlayerItem) mListAdapter.getItemAtPosition(inStep);
        SharedApplication.setPlayer(new Player(inPlayerItem, inSongs, this));
        inPlayerItem.clearSongInformation();
        setCurrentlyPlayingIndex(inStep);
        clearSubsequentSteps();
        if (getPlayer() != null) {
            getPlayer().start();
        }
        updateBarsForStartedSession();
    }

    /**
     * When a row reuses songs, it takes the songs of the row 2*(heat-1) positions earlier. For
     * example, step 6 with heat 3 reads row 6 - 2*2 = 2. This expects the heats of one step to sit
     * two rows apart. Rows that do not reuse pass null songs.
     */
    private void startPlayer(int inStep) {
        ArrayList<Song> songs = null;
        PlayerItem inPlayerItem = (PlayerItem) mListAdapter.getItemAtPosition(inStep);
        if (inPlayerItem.isReuseSongs()) {
            int earlierHeats = inPlayerItem.getHeatNo() - 1;
            int possibleStepNo = inStep - earlierHeats * 2;
            PlayerItem originalPlayerItem = (PlayerItem) mListAdapter.getItemAtPosition(possibleStepNo);
            songs = originalPlayerItem.getSongs();
        }
        startPlayer(inStep, songs);
    }

    private void restartStep(int toStep) {
        PlayerItem inPlayerItem = (PlayerItem) mListAdapter.getItemAtPosition(toStep);
        startPlayer(toStep, toStep == mCurrentlyPlayingIndex ? (getPlayer() != null ? getPlayer().getCurrentSongs() : null) : inPlayerItem.getSongs());
    }

    /**
     * Ends the session in order. The Player is released. The session is saved as played with its
     * start time and changed flag, and a log is built from every row. Then the selection is
     * cleared with -1 and the toolbar switches to stopped. The session count is incremented before
     * the review check, so the fifth finished session can trigger it.
     */
    private void stopPlayer() {
        dismissPlayer();

        mSession.setMostRecentStart(mSessionStartDate);
        mSession.save(SessionAction.Played, false, mSession.isSessionChanged());
        mLog = LogHelper.createLog(mListAdapter.getListItems(), mSessionStartDate);

        setCurrentlyPlayingIndex(-1);

        updateBarsForStoppedSession();

        Settings.getInstance().incrementSessionCount();

        checkForUserReview();
    }

    /**
     * Prompts while prompting is enabled and the count is a positive multiple of 5. "Later" resets
     * the count to 0, so the next prompt comes after five more sessions. "Definitely" and "Never"
     * both turn prompting off.
     */
    private void checkForUserReview() {
        final Settings settings = Settings.getInstance();

        if (settings.isPromptForReview() && settings.getSessionCount() > 0 && settings.getSessionCount() % 5 == 0) {
            AlertDialog alertDialog = new AlertDialog(R.string.to_encourage_further_development);
            alertDialog.setTitle(R.string.like_the_app);

            alertDialog.setPositiveButton(R.string.definitely, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settings.setPromptForReview(false);
                    openReviewPage();
                }
            });

            alertDialog.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settings.setSessionCount(0);
                }
            });

            alertDialog.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settings.setPromptForReview(false);
                }
            });

            alertDialog.show();
        }
    }

    private void clearSubsequentSteps() {
        // Clears song information from the current row to the last row, then redraws each one.
        for (int i = mCurrentlyPlayingIndex; i < mListAdapter.getItemCount(); i++) {
            PlayerItem playerItem = (PlayerItem) mListAdapter.getItemAtPosition(i);
            playerItem.clearSongInformation();
            mListAdapter.refreshPosition(i);
        }
    }

    @Override
    public void pauseSession() {
        if (getPlayer() != null) {
            getPlayer().pausePlayback();
        }

        updateBarsForPausedSession();
    }

    @Override
    public void refreshPlayerInformation() {
        if (mCurrentlyPlayingIndex >= 0) {
            mListAdapter.refreshPosition(mCurrentlyPlayingIndex);
            updateNowPlayingInformation();
        }
    }

    @Override
    public void updateSpeed(double tempoFactor) {
        if (mTempoSeekBar != null) {
            int newProgress = (int) ((tempoFactor + 0.001) * 100) - 75;
            mTempoSeekBar.setProgress(newProgress);
        }
    }

    @Override
    public void didPlaySongs(ArrayList<Song> songs) {
        if (mCurrentlyPlayingIndex >= 0 && mCurrentlyPlayingIndex < mListAdapter.getItemCount()) {
            PlayerItem playerItem = (PlayerItem) mListAdapter.getItemAtPosition(mCurrentlyPlayingIndex);
            playerItem.setSongs(songs);
        }
        refreshPlayerInformation();

        if (mCurrentlyPlayingIndex < mListAdapter.getItemCount() - 1) {
            setCurrentlyPlayingIndex(mCurrentlyPlayingIndex + 1);
            scrollToPosition(mCurrentlyPlayingIndex);
            startPlayer(mCurrentlyPlayingIndex);
        } else {
            stopPlayer();
        }
    }

    @Override
    public void addToUsedSongs(String mediaStoreFilePath) {
        SharedApplication.getUsedSongs().add(mediaStoreFilePath);
        mMostRecentlyAddedSong = mediaStoreFilePath;
    }

    @Override
    public void removeFromUsedSongs(String mediaStoreFilePath) {
        SharedApplication.getUsedSongs().remove(mediaStoreFilePath);
    }

    @Override
    public boolean songHasBeenUsed(String mediaStoreFilePath) {
        return SharedApplication.getUsedSongs().contains(mediaStoreFilePath);
    }

    @Override
    public boolean isMostRecentlyUsedSong(String mediaStoreFilePath) {
        // mediaStoreFilePath must not be null. The stored path may be null, which gives false.
        return mediaStoreFilePath.equals(mMostRecentlyAddedSong);
    }
}
