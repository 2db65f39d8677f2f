/*
 * Opens a text-entry dialog, prefilled with the element's applicable abbreviation or name, that
 * edits that value in place. On OK the entered text is written both to the element and to the
 * Property backing the list row, and then only that row is refreshed. Cancel closes the dialog
 * without changing anything.
 */
package dk.velvatec.bct.shared.helpers;

import android.content.DialogInterface;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.adapters.ListAdapter;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.Property;
import dk.velvatec.bct.shared.views.AlertDialog;

public class ElementHelper
{
	public static void showEditAbbreviationDialog(final Element element, final ListAdapter listAdapter, final Property property)
	{
		final AlertDialog dialog = new AlertDialog(R.string.please_enter_desired_abbreviation);
		dialog.showTextField(element.getApplicableAbbreviation());
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// The element and the property are set from the same dialog text, and the row is
				// refreshed after both, so the list shows exactly what was stored.
				element.setAbbreviation(dialog.getText());
				property.setValue(dialog.getText());
				listAdapter.refreshListItem(property);
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}
	
	public static void showEditNameDialog(final Element element, final ListAdapter listAdapter, final Property property)
	{
		final AlertDialog dialog = new AlertDialog(R.string.please_enter_desired_name);
		dialog.showTextField(element.getApplicableName());
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Same order as the abbreviation dialog: the element, then the displayed property,
				// then the single-row refresh.
				element.setName(dialog.getText());
				property.setValue(dialog.getText());
				listAdapter.refreshListItem(property);
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}
}
