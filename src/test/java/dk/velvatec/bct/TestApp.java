package dk.velvatec.bct;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.woxthebox.draglistview.DragListView;

import dk.velvatec.bct.lite.app.LiteActivity;
import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.adapters.ListAdapter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: the media provider stand-in serves a music folder, Robolectric
 * creates LiteApplication and LiteActivity from the manifest, the user grants the storage
 * permission that the app asks for, and the first run's background work finishes.
 */
public final class TestApp {
    // jaudiotagger logs every chunk it reads
    private static final Logger TAGGER_LOGGER = Logger.getLogger("org.jaudiotagger");

    private TestApp() {
    }

    public static LiteActivity start(File musicFolder) {
        // statics outlive the Application that Robolectric creates for each test; a new process has none
        TAGGER_LOGGER.setLevel(Level.WARNING);
        MediaHelper.refreshAll();
        SharedApplication.getDialogFragments().clear();
        SharedApplication.setPlayer(null);
        MediaStoreProvider.setMusicFolder(musicFolder);
        // The provider is registered under the authority "media", where the app's MediaStore
        // queries go.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        // setup() takes the activity through create, start and resume, which is where the app asks
        // for storage.
        LiteActivity activity = Robolectric.buildActivity(LiteActivity.class).setup().get();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // The grant is given only when the app asked for this permission last.
        if (permissions[0].equals(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0])) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            // Robolectric does not answer a permission request itself; the granted result is
            // delivered by hand.
            activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // The first run imports the songs in the background.
        settle();
        return activity;
    }

    /** Runs the main looper and waits for the background tasks until neither has work left. */
    public static void settle() {
        // The cast gives access to the active count and the queue of AsyncTask's shared pool.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A finished task posts its result to the main looper and a main-looper message may
            // start another task, so both must be quiet in the same round; 1000 rounds of 10 ms
            // give about 10 seconds.
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /** The headlines of the rows of the first list on the screen. */
    public static List<String> headlines(Activity activity) {
        List<String> headlines = new ArrayList<>();
        // The first view with this id in the activity's tree is taken.
        for (ListItem item : ((ListAdapter) ((DragListView) activity.findViewById(R.id.recyclerview)).getAdapter()).getListItems()) {
            headlines.add(item.getHeadlineLeft());
        }
        return headlines;
    }

    /** Taps the row of a list item in a list screen. */
    public static void click(Fragment fragment, long listItemId) {
        row(fragment, listItemId).performClick();
        settle();
    }

    /** The row view of a list item, scrolled into view. */
    public static View row(Fragment fragment, long listItemId) {
        DragListView list = fragment.getView().findViewById(R.id.recyclerview);
        int position = adapter(fragment).getListItemPosition(listItemId);
        // Only laid-out rows have view holders, so the row is scrolled into view and the layout
        // settled before the lookup.
        list.getRecyclerView().scrollToPosition(position);
        settle();
        return list.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    public static ListAdapter adapter(Fragment fragment) {
        return (ListAdapter) ((DragListView) fragment.getView().findViewById(R.id.recyclerview)).getAdapter();
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Invisible or gone views are left out together with all their children.
        if (view.getVisibility() == View.VISIBLE) {
            // Text views with empty text are skipped.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
