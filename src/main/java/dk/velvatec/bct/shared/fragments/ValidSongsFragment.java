/*
 * Lists the songs that MediaHelper reports as valid for one template or step, sorted by title and
 * then by artist, and lets the user preview a song by tapping it or through its action menu. The
 * element travels as an id under "TemplateId" or "StepId", both in the arguments from newInstance
 * and in the saved state, so onCreate can reload it from either source, with saved state checked
 * first. The list is rebuilt when one of five display settings changes or when valid songs are
 * recalculated for the same template id. Long-press opens the action menu only in the full
 * version.
 */
package dk.velvatec.bct.shared.fragments;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.interfaces.ElementChangedListener;
import dk.velvatec.bct.shared.interfaces.SettingsChangedListener;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Media;
import dk.velvatec.bct.shared.model.Song;
import dk.velvatec.bct.shared.model.Step;
import dk.velvatec.bct.shared.model.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ValidSongsFragment extends ListFragment implements SettingsChangedListener, ElementChangedListener
{
	/**
	 * Template or Step reloaded by id in onCreate; it stays null when neither key holds a positive
	 * id.
	 */
	private Element mElement;
	
	/**
	 * Only Template and Step get a key; any other Element leaves the bundle empty, so onCreate
	 * finds no id and mElement stays null.
	 */
	public static ValidSongsFragment newInstance(Element element)
	{
		ValidSongsFragment validSongsFragment = new ValidSongsFragment();
		Bundle args = new Bundle();
		if (element instanceof Template)
		{
			args.putLong("TemplateId", element.getId());
		}
		else if (element instanceof Step)
		{
			args.putLong("StepId", element.getId());
		}
		validSongsFragment.setArguments(args);
		return validSongsFragment;
	}
	
	// Lifecycle
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Saved state takes priority over arguments, and both use the same keys; getLong returns 0
		// for a missing key, so the > 0 checks tell which of the two types was stored.
		if (savedInstanceState != null)
		{
			long templateId = savedInstanceState.getLong("TemplateId");
			if (templateId > 0)
			{
				mElement = Template.getById(templateId);
			}
			else
			{
				long stepId = savedInstanceState.getLong("StepId");
				if (stepId > 0)
				{
					mElement = Step.getById(stepId);
				}
			}
		}
		else if (getArguments() != null)
		{
			long templateId = getArguments().getLong("TemplateId");
			if (templateId > 0)
			{
				mElement = Template.getById(templateId);
			}
			else
			{
				long stepId = getArguments().getLong("StepId");
				if (stepId > 0)
				{
					mElement = Step.getById(stepId);
				}
			}
		}
		
		super.onCreate(savedInstanceState);
		
		// When the fragment is recreated from saved state, any preview started earlier is stopped.
		if (savedInstanceState != null)
		{
			MediaHelper.stopPreview();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes the same key newInstance used, so onCreate can restore the same element after
		// recreation.
		if (mElement instanceof Template)
		{
			outState.putLong("TemplateId", mElement.getId());
		}
		else if (mElement instanceof Step)
		{
			outState.putLong("StepId", mElement.getId());
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onBackPressed()
	{
		getSharedActivity().popFragment(this);
		return true;
	}
	
	// ListFragment
	
	@Override
	protected ArrayList<ListItem> getListItems()
	{
		ArrayList<ListItem> listItems = new ArrayList<>();
		
		ArrayList<Song> validSongs = MediaHelper.getValidSongs(mElement, true, false);
		// Example: "alpha"/"Zed" and "Alpha"/"abe" tie on title ignoring case, so artist decides
		// and "abe" comes first; "Beta" sorts after both.
		Collections.sort(validSongs, new Comparator<Song>()
		{
			@Override
			public int compare(Song lhs, Song rhs)
			{
				// Titles that match, ignoring case, are ordered by artist, ignoring case; any
				// other pair is ordered by title, ignoring case.
				if (lhs.getTitle().equalsIgnoreCase(rhs.getTitle()))
				{
					// Compare artists
					return lhs.getArtist().compareToIgnoreCase(rhs.getArtist());
				}
				// Compare titles
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			}
		});
		listItems.addAll(validSongs);
		
		return listItems;
	}
	
	@Override
	public void onListItemClick(ListItem listItem)
	{
		super.onListItemClick(listItem);
		// A tap previews only Media items that MediaHelper says can be previewed; other items get
		// only the base class handling.
		if (listItem instanceof Media)
		{
			Media media = (Media) listItem;
			if (MediaHelper.canPreviewMediaItem(media))
			{
				MediaHelper.previewMediaItem(media, getSharedActivity());
			}
		}
	}
	
	@Override
	public void settingsChanged(SettingsAction settingsAction)
	{
		// Only these five actions rebuild the list; any other settings action falls through the
		// switch and is ignored.
		switch (settingsAction)
		{
			case ShowIndividualDurationsChanged:
			case ShowRandomDurationsChanged:
			case ShowIndividualTempiChanged:
			case TempoMeasuringUnitChanged:
			case ShowTempoTolerancesChanged:
				mListAdapter.setListItems(getListItems());
				break;
		}
	}
	
	@Override
	public void elementChanged(ElementAction elementAction, Element element)
	{
		// Matches on template id rather than on the element itself, so a recalculation reported
		// for another element with the same template id also refreshes this list.
		if (elementAction == ElementAction.ValidSongsCalculated && element.getTemplateId() == mElement.getTemplateId())
		{
			mListAdapter.setListItems(getListItems());
		}
	}
	
	@Override
	public String getToolbarTitle()
	{
		return getString(R.string.valid_songs);
	}
	
	@Override
	public Menu getToolbarMenu(Toolbar toolbar)
	{
		toolbar.inflateMenu(R.menu.menu_default);
		return super.getToolbarMenu(toolbar);
	}
	
	@Override
	public CharSequence getHelpMessage()
	{
		return HelpHelper.getHelpMessageForValidSongs(mElement);
	}
	
	@Override
	public boolean onLongClick(View view)
	{
		// Outside the full version, false leaves the long-press unconsumed and no action mode
		// starts.
		if (!SharedApplication.isFullVersion())
		{
			return false;
		}
		// The view's tag must hold a Long id, or the cast throws ClassCastException.
		startActionMode((Long) view.getTag());
		return true;
	}
	
	// ListFragment
	
	@Override
	public boolean onCreateActionModeMenu(MenuInflater inflater, Menu menu, ListItem listItem)
	{
		inflater.inflate(R.menu.menu_media_action, menu);
		// The play entry is shown only when the item can be previewed.
		SharedApplication.setMenuItemVisible(menu, R.id.menu_play, MediaHelper.canPreviewMediaItem((Media) listItem));
		return super.onCreateActionModeMenu(inflater, menu, listItem);
	}
	
	@Override
	public boolean onActionModeItemClicked(ActionMode actionMode, MenuItem item, ListItem listItem)
	{
		// Only the play entry on a Media item is handled here; every other case goes to the base
		// class.
		if (listItem instanceof Media)
		{
			if (item.getItemId() == R.id.menu_play)
			{
				MediaHelper.previewMediaItem((Media) listItem, getSharedActivity());
				return true;
			}
		}
		return super.onActionModeItemClicked(actionMode, item, listItem);
	}
	
}
