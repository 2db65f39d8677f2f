/*
 * Callback told which SettingsAction changed; the settings themselves are not passed.
 */
package dk.velvatec.bct.shared.interfaces;

import dk.velvatec.bct.shared.enums.SettingsAction;

public interface SettingsChangedListener {
    void settingsChanged(SettingsAction settingsAction);
}
