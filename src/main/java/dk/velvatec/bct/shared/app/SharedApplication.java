/*
 * Keeps app-wide state in static fields, so activities, fragments and the enums can reach the
 * database helper, the current activity and session, the dialog stack, the player, the action mode
 * and the storage-permission flag without passing references around. The native audio library
 * loads when the class itself loads. onCreate then stores the application context, creates the
 * database helper, prepares a partial wake lock and passes the device's output sample rate and
 * buffer size to native code. The static getters return null or their initial values until
 * onCreate and the matching setters have run.
 */
package dk.velvatec.bct.shared.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDex;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.adapters.ListAdapter;
import dk.velvatec.bct.shared.fragments.NavigationFragment;
import dk.velvatec.bct.shared.helpers.DatabaseHelper;
import dk.velvatec.bct.shared.model.Player;
import dk.velvatec.bct.shared.model.Session;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

public class SharedApplication extends Application {
    private static Context mApplicationContext;
    private static SharedActivity mActivity;
    private static NavigationFragment mCurrentDetailFragment;
    /**
     * Dialog fragments in push order, so the top of the stack is the most recently pushed one.
     */
    private static Stack<Fragment> mDialogFragments = new Stack<>();
    private static DatabaseHelper mDatabaseHelper;
    protected static boolean mFullVersion = false;
    private static PowerManager.WakeLock mWakeLock = null;
    private static ActionMode mActionMode;
    private static boolean mHasReadExternalStoragePermission = false;
    private static Player mPlayer = null;
    private static ListAdapter mPlayerListAdapter = null;
    /**
     * Starts empty; setUsedSongs replaces the whole set rather than merging into it.
     */
    private static Set<String> mUsedSongs = new HashSet<>();

    public static Stack<Fragment> getDialogFragments() {
        return mDialogFragments;
    }

    public static void pushDialogFragment(DialogFragment dialogFragment) {
        mDialogFragments.push(dialogFragment);
    }

    /**
     * Throws EmptyStackException if nothing was pushed, so each call must pair with an earlier
     * pushDialogFragment.
     */
    public static void popDialogFragment() {
        mDialogFragments.pop();
    }

    /**
     * Peeks at the last pushed dialog without removing it, or returns null when the stack is
     * empty.
     */
    public static Fragment getTopDialogFragment() {
        return mDialogFragments != null && mDialogFragments.size() > 0 ? mDialogFragments.lastElement() : null;
    }

    public static NavigationFragment getCurrentDetailFragment() {
        return mCurrentDetailFragment;
    }

    public static void setCurrentDetailFragment(NavigationFragment fragment) {
        mCurrentDetailFragment = fragment;
    }

    public static void setPlayer(Player player) {
        mPlayer = player;
    }

    public static Player getPlayer() {
        return mPlayer;
    }

    public static void setPlayerListAdapter(ListAdapter listAdapter) {
        mPlayerListAdapter = listAdapter;
    }

    public static ListAdapter getPlayerListAdapter() {
        return mPlayerListAdapter;
    }

    public static Set<String> getUsedSongs() {
        return mUsedSongs;
    }

    public static void setUsedSongs(Set<String> usedSongs) {
        mUsedSongs = usedSongs;
    }

    public static void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
    }

    public static ActionMode getActionMode() {
        return mActionMode;
    }

    /**
     * Calls through mActivity, so setActivity must have run first; the mode the activity returns
     * is kept so stopActionMode can finish it.
     */
    public static void startActionMode(ActionMode.Callback callback) {
        mActionMode = mActivity.startActionMode(callback);
    }

    /**
     * Only finishes the stored mode; the field keeps its reference until setActionMode replaces
     * it.
     */
    public static void stopActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    static {
        // Runs when the class first loads, before onCreate, so the native sppSetPlaybackParameters
        // is bound when onCreate calls it; without it that call throws UnsatisfiedLinkError.
        System.loadLibrary("SuperpoweredPlayer");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored for getContext, which the enums' getText methods use to resolve their labels.
        mApplicationContext = getApplicationContext();
        mDatabaseHelper = new DatabaseHelper(this);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // If PowerManager is unavailable the lock stays null, and acquireWakeLock and
        // releaseWakeLock then do nothing.
        if (powerManager != null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_short));
        }
        // Either value is 0 when AudioManager is unavailable.
        sppSetPlaybackParameters(getSampleRate(), getBufferSize());
    }

    /**
     * Parses the device's native output rate from its string property; for example, "48000" gives
     * 48000. It falls back to 44100 when the property is absent and returns 0 without an
     * AudioManager; a non-numeric value makes parseInt throw NumberFormatException.
     */
    private int getSampleRate() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            String sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (sampleRate == null) {
                sampleRate = "44100";
            }
            return Integer.parseInt(sampleRate);
        }
        return 0;
    }

    /**
     * Same pattern as getSampleRate, using frames per buffer with a fallback of 512.
     */
    private int getBufferSize() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            String buffersize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (buffersize == null) {
                buffersize = "512";
            }
            return Integer.parseInt(buffersize);
        }
        return 0;
    }

    @Override
    public void onTerminate() {
        // Closes the database and drops any held wake lock before the framework's own teardown.
        mDatabaseHelper.close();
        releaseWakeLock();
        super.onTerminate();
    }

    public static void setActivity(SharedActivity activity) {
        mActivity = activity;
    }

    public static SharedActivity getActivity() {
        return mActivity;
    }

    /**
     * Delegates to the registered activity and returns null when none has been set.
     */
    public static Session getCurrentSession() {
        Session currentSession = null;

        if (mActivity != null) {
            currentSession = mActivity.getCurrentSession();
        }

        return currentSession;
    }

    public static void setCurrentSession(Session session) {
        // The call is silently dropped when no activity is registered.
        if (mActivity != null) {
            mActivity.setCurrentSession(session);
        }
    }

    public static void setDBHelper(DatabaseHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    public static DatabaseHelper getDBHelper() {
        return mDatabaseHelper;
    }

    public static Context getContext() {
        return mApplicationContext;
    }

    public static boolean isFullVersion() {
        return mFullVersion;
    }

    public static void acquireWakeLock() {
        // Acquires only when the lock is not held, so repeated calls neither stack holds nor
        // restart the timeout.
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire((long) 3600000); // limit to 1 hour
        }
    }

    public static void releaseWakeLock() {
        // The isHeld check skips releasing a lock that was never acquired or has already timed
        // out.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Item ids not found in the menu are ignored.
     */
    public static void setMenuItemEnabled(Menu menu, int itemId, boolean enabled) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            menuItem.setEnabled(enabled);
        }
    }

    /**
     * Same lookup as setMenuItemEnabled, but it toggles visibility.
     */
    public static void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }
    }

    public static boolean hasReadExternalStoragePermission() {
        return mHasReadExternalStoragePermission;
    }

    public static void setHasReadExternalStoragePermission(boolean hasPermission) {
        mHasReadExternalStoragePermission = hasPermission;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached and before onCreate, so classes in
        // secondary dex files can load.
        MultiDex.install(this);
    }

    private native void sppSetPlaybackParameters(int samplerate, int buffersize);

    /**
     * Positive timestamps are read as milliseconds since the epoch, as Date expects, and are
     * formatted with a medium date and a short time in the default locale. Zero or negative values
     * give an empty string.
     */
    public static String getDateString(long timestamp) {
        if (timestamp > 0) {
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
            return format.format(new Date(timestamp));
        } else {
            return "";
        }
    }

    /**
     * Reads the stored color mode on every call, so the database helper must already exist. System
     * follows the night-mode bits of the configuration, Light is never dark, and Dark, reached
     * through the default branch, always is.
     */
    public static boolean isDarkMode() {
        switch (getDBHelper().getSettings().getColorMode()) {
            case System:
                return (SharedApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            case Light:
                return false;
            default:
                return true;
        }
    }
}
