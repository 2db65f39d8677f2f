package com.google.firebase.crashlytics;

/**
 * Stand-in for the crash-reporting service, which no registry serves here and which needs a
 * configured service behind it: it only keeps whether collection is enabled and reports nothing.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();
    private boolean mCollectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        // Unlike Firebase, this needs no initialized FirebaseApp.
        return sInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }
}
