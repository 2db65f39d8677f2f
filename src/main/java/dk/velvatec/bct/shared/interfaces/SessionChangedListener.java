/*
 * Callback receiving a Session with the SessionAction that names what changed about it.
 */
package dk.velvatec.bct.shared.interfaces;

import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.model.Session;

public interface SessionChangedListener {
    void sessionChanged(SessionAction changedProperty, Session session);
}
