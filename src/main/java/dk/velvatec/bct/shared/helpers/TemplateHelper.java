/*
 * Opens the dialogs that add, copy, rename and delete templates, and answers whether each action
 * is offered. The add, copy and rename dialogs read a name from the text field and check it with
 * isTemplateNameAllowed; a refused name changes nothing and is shown in a separate invalid-name
 * dialog. Add, copy and delete post an ElementChanged notification with the affected template,
 * while rename leaves the notice to the template itself. Each can-method requires the full
 * version, so a free version offers none of these actions.
 */
package dk.velvatec.bct.shared.helpers;

import android.content.DialogInterface;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.NotificationCenter;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.TemplateMode;
import dk.velvatec.bct.shared.enums.TemplateType;
import dk.velvatec.bct.shared.fragments.ListFragment;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Template;
import dk.velvatec.bct.shared.views.AlertDialog;

/**
 * Template add, copy, rename and delete dialogs. Like the session actions they are full-version
 * features, and template names must be unique.
 */
public class TemplateHelper {

    /**
     * Templates are only added while browsing them, not from the pick dialogs.
     */
    public static boolean canAddTemplate(TemplateMode templateMode) {
        return SharedApplication.isFullVersion() && templateMode == TemplateMode.ShowTemplates;
    }

    public static void showAddTemplateDialog(final TemplateType templateType) {
        final AlertDialog dialog = new AlertDialog(R.string.please_enter_desired_name);
        dialog.showTextField();
        dialog.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both add buttons release the focus that setFocusOnEditText gives the field after
                // show; the copy and rename dialogs set no focus and release none.
                dialog.releaseFocusOnEditText();
                String newName = dialog.getText();
                if (isTemplateNameAllowed(newName)) {
                    // The name is passed as typed, untrimmed, so surrounding spaces end up in the
                    // stored name.
                    Template template = SharedApplication.getDBHelper().createTemplate(templateType, newName);
                    NotificationCenter.postElementChanged(ElementAction.Added, template);
                } else {
                    showInvalidNameDialog(newName);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.releaseFocusOnEditText();
            }
        });
        dialog.show();
        // Focus is set only after show, once the dialog has been displayed.
        dialog.setFocusOnEditText();
    }

    public static boolean canCopyTemplate() {
        return SharedApplication.isFullVersion();
    }

    /**
     * The fragment is the screen the copy was started from. It needs no extra handling here: the
     * Added notification makes the template list reload and open the copy, and the template
     * screen switch to it.
     */
    public static void showCopyTemplateDialog(ListFragment fragment, final Template template) {
        final AlertDialog dialog = new AlertDialog(R.string.please_enter_desired_name);
        // The field starts with the source's name, which is already in use, so pressing Copy
        // without editing it is refused as a duplicate.
        dialog.showTextField(template.getTemplateName());
        dialog.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String newName = dialog.getText();
                if (isTemplateNameAllowed(newName)) {
                    // The source template is left untouched; only the new copy is posted, as
                    // Added.
                    Template newTemplate = SharedApplication.getDBHelper().copyTemplate(template, newName);
                    NotificationCenter.postElementChanged(ElementAction.Added, newTemplate);
                } else {
                    showInvalidNameDialog(newName);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    public static boolean canRenameTemplate() {
        return SharedApplication.isFullVersion();
    }

    /**
     * setTemplateName saves the template and posts Renamed itself.
     */
    public static void showRenameTemplateDialog(final Template template) {
        final AlertDialog dialog = new AlertDialog(R.string.please_enter_desired_name);
        // As with copy, confirming the prefilled current name unchanged counts as taken and is
        // refused.
        dialog.showTextField(template.getTemplateName());
        dialog.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String newName = dialog.getText();
                if (isTemplateNameAllowed(newName)) {
                    template.setTemplateName(newName);
                } else {
                    showInvalidNameDialog(newName);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * A template that a step still uses, or that new sessions take their heat pause from, must
     * stay.
     */
    public static boolean canDeleteTemplate(Template template) {
        // The database query runs only in the full version, and a template is deletable only if
        // all three checks pass.
        return SharedApplication.isFullVersion() && !SharedApplication.getDBHelper().isTemplateUsedForSteps(template)
                && template.getId() != Settings.getInstance().getHeatPauseTemplateId();
    }

    public static void showDeleteTemplateDialog(final Template template) {
        // The dialog's message is the template's name, with Delete as its title.
        AlertDialog alertDialog = new AlertDialog(template.getTemplateName());
        alertDialog.setTitle(R.string.delete);
        alertDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The template is deleted before Deleted is posted, and the same object is sent
                // with the notification.
                template.delete();
                NotificationCenter.postElementChanged(ElementAction.Deleted, template);
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.show();
    }

    /**
     * Blank names are refused as well as names already in use.
     */
    private static boolean isTemplateNameAllowed(String templateName) {
        // A blank name such as "   " fails on trim before the database is asked; the database then
        // checks the untrimmed name, so " Waltz" and "Waltz" are compared as typed.
        return !templateName.trim().isEmpty() && SharedApplication.getDBHelper().isTemplateNameAllowed(templateName);
    }

    private static void showInvalidNameDialog(String newName) {
        // The rejected name is the message, so an empty input gives an empty message under the
        // Invalid name title.
        AlertDialog alertDialog = new AlertDialog(newName);
        alertDialog.setTitle(R.string.invalid_name);
        alertDialog.setPositiveButton(R.string.ok, null);
        alertDialog.show();
    }
}
