/*
 * Callback handed the Template that was selected.
 */
package dk.velvatec.bct.shared.interfaces;

import dk.velvatec.bct.shared.model.Template;

public interface TemplateSelectedListener {
    void onTemplateSelected(Template template);
}
