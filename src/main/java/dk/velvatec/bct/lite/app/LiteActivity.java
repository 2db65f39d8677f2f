package dk.velvatec.bct.lite.app;

import dk.velvatec.bct.shared.app.SharedActivity;

/**
 * Class that should be extended by activities, while it contains the internal version check
 */
public class LiteActivity extends SharedActivity {

    /**
     * Implementation of the internal checker for the lite version. Always returns {@code true}
     *
     * @return {@code true} The lite version is always licensed
     */
    @Override
    protected boolean isLicensed() {
        // Always true, so the lite build never fails the licence check done by the shared
        // activity.
        return true;
    }
}
