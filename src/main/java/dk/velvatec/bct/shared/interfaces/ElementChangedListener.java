/*
 * Callback receiving an Element together with the ElementAction naming what changed.
 */
package dk.velvatec.bct.shared.interfaces;

import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.model.Element;

public interface ElementChangedListener {
    void elementChanged(ElementAction changedProperty, Element element);
}
