/*
 * Delivers session, settings, element and log change events to the registered SharedActivity and
 * to its fragments that implement the matching listener interface. Each post method wraps delivery
 * in a Runnable posted to a Handler on the main looper, so listeners run later on the UI thread
 * whatever thread posted. The activity is looked up when the Runnable runs, not when it is posted,
 * and the event is dropped if none is registered then. Session, settings and element events call
 * the activity's own callback first and then every fragment from getListeners. A static flag, set
 * by Added log events and readable through an accessor pair, carries state that is not tied to any
 * activity instance.
 */
package dk.velvatec.bct.shared.app;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.LogAction;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.interfaces.ElementChangedListener;
import dk.velvatec.bct.shared.interfaces.LogChangedListener;
import dk.velvatec.bct.shared.interfaces.SessionChangedListener;
import dk.velvatec.bct.shared.interfaces.SettingsChangedListener;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.Log;
import dk.velvatec.bct.shared.model.Session;

public class NotificationCenter {

    /**
     * Static, so it outlives any single activity instance; only a posted Added log event and the
     * setter change it.
     */
    private static boolean mReloadLogListOnNextStart;

    /**
     * The activity callback runs before the fragment listeners, so fragments see any state the
     * activity changed for this event.
     */
    public static void postSessionChanged(@NonNull final SessionAction action, @NonNull final Session session) {
        // A new Handler is made per call; posting defers delivery even when called on the main
        // thread, until the current message has finished.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SharedActivity sharedActivity = SharedApplication.getActivity();
                if (sharedActivity != null) {
                    sharedActivity.sessionChanged(action, session);

                    // The cast holds because getListeners returns only fragments for which the
                    // class's isInstance is true.
                    for (Fragment fragment : sharedActivity.getListeners(SessionChangedListener.class)) {
                        SessionChangedListener listener = (SessionChangedListener)fragment;
                        listener.sessionChanged(action, session);
                    }
                }
            }
        });
    }

    public static void postSettingsChanged(@NonNull final SettingsAction action) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SharedActivity sharedActivity = SharedApplication.getActivity();
                if (sharedActivity != null) {
                    sharedActivity.settingsChanged(action);

                    for (Fragment fragment : sharedActivity.getListeners(SettingsChangedListener.class)) {
                        SettingsChangedListener listener = (SettingsChangedListener)fragment;
                        listener.settingsChanged(action);
                    }
                }
            }
        });
    }

    /**
     * Follows the same order as session events: activity callback first, then the fragment
     * listeners.
     */
    public static void postElementChanged(@NonNull final ElementAction action, @NonNull final Element element) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SharedActivity sharedActivity = SharedApplication.getActivity();
                if (sharedActivity != null) {
                    sharedActivity.elementChanged(action, element);

                    for (Fragment fragment : sharedActivity.getListeners(ElementChangedListener.class)) {
                        ElementChangedListener listener = (ElementChangedListener)fragment;
                        listener.elementChanged(action, element);
                    }
                }
            }
        });
    }

    public static void setReloadLogListOnNextStart(boolean reloadLogListOnNextStart) {
        mReloadLogListOnNextStart = reloadLogListOnNextStart;
    }

    public static boolean isReloadLogListOnNextStart() {
        return mReloadLogListOnNextStart;
    }

    /**
     * The flag write happens inside the posted Runnable, so it becomes visible only after the main
     * thread runs it, not on return from this method.
     */
    public static void postLogChanged(@NonNull final LogAction action, @NonNull final Log log) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only Added sets the reload flag, also while no activity is registered; other
                // log actions go to the listeners alone.
                switch (action) {
                    case Added:
                        mReloadLogListOnNextStart = true;
                        break;
                }
                SharedActivity sharedActivity = SharedApplication.getActivity();
                if (sharedActivity != null) {
                    // Unlike the other events, the activity itself gets no callback.
                    for (Fragment fragment : sharedActivity.getListeners(LogChangedListener.class)) {
                        LogChangedListener listener = (LogChangedListener)fragment;
                        listener.logChanged(action, log);
                    }
                }
            }
        });
    }
}
