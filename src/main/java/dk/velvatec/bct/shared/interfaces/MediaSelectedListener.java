/*
 * Callback handed the Media item that was selected.
 */
package dk.velvatec.bct.shared.interfaces;

import dk.velvatec.bct.shared.model.Media;

public interface MediaSelectedListener {
    void onMediaSelected(Media media);
}
