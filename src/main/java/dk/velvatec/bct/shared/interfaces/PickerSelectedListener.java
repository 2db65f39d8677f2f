/*
 * Callback reporting a picker choice for a Property as two indices.
 */
package dk.velvatec.bct.shared.interfaces;

import dk.velvatec.bct.shared.model.Property;

public interface PickerSelectedListener {
    void onPickerSelected(Property property, int index1, int index2);
}
