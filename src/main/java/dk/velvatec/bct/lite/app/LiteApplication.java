package dk.velvatec.bct.lite.app;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.velvatec.bct.shared.app.SharedApplication;

/**
 * Application class of the lite version. Enables crash reporting and marks the app as not being
 * the full version
 */
public class LiteApplication extends SharedApplication {

    @Override
    public void onCreate() {
        // The shared setup runs first; the lite settings below then override it.
        super.onCreate();

        // Crash collection is switched on in code, so it is enabled regardless of any manifest
        // default.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // This is set after super.onCreate, so code run during the shared setup still sees the
        // earlier value.
        mFullVersion = false;
    }
}
