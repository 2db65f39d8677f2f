/*
 * Callback receiving a Log and the LogAction naming its change.
 */
package dk.velvatec.bct.shared.interfaces;

import dk.velvatec.bct.shared.enums.LogAction;
import dk.velvatec.bct.shared.model.Log;

public interface LogChangedListener {
    void logChanged(LogAction changedProperty, Log log);
}
