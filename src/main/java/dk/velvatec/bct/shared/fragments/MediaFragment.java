/*
 * Lets the user pick one media item in a tabbed dialog and hands it to a MediaSelectedListener. In
 * type mode, tabs switch the media type and reload the list; in folder mode the tabs are hidden
 * and only media folders are listed. The toolbar's search view filters the current list through
 * the adapter, the clear item reports a null selection, and a long-press action menu can preview
 * an item. Picking an item, clearing or closing all pop the dialog from the shared activity.
 */
package dk.velvatec.bct.shared.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.MediaType;
import dk.velvatec.bct.shared.helpers.HelpHelper;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.interfaces.MediaSelectedListener;
import dk.velvatec.bct.shared.model.ListItem;
import dk.velvatec.bct.shared.model.Media;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class MediaFragment extends ListFragment {

    /**
     * Media type that getListItems loads and sorts by; changed when another tab is selected.
     */
    MediaType mMediaType;
    /**
     * True only for the factory without parameters; it switches both the tabs and the data source.
     */
    boolean mMediaFolder = false;

    MediaSelectedListener mListener;

    SearchView mSearchView;

    public static MediaFragment newInstance(MediaType mediaType) {
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putInt("MediaType", mediaType.getInt());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Folder mode also sets the type to Folder, so the comparator in getListItems sorts by
     * headline.
     */
    public static MediaFragment newInstance() {
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putInt("MediaType", MediaType.Folder.getInt());
        args.putBoolean("MediaFolder", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is not read here; the type comes from the arguments, so a tab chosen later
        // is not kept when the fragment is recreated.
        if (getArguments() != null) {
            mMediaType = MediaType.fromInt(getArguments().getInt("MediaType"));
            mMediaFolder = getArguments().getBoolean("MediaFolder");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayout() {
        return R.layout.tabbed_dialog;
    }

    @Override
    public boolean onBackPressed() {
        getSharedActivity().popDialogFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Folders are only tab - hide tab layout
        if (mMediaFolder) {
            mTabLayout.setVisibility(View.GONE);
        }

        // Adds Playlist, Genre and Folder tabs, plus Album and Song in the full version. That
        // gives 3 tabs or 5; only the 5-tab case passes the check and scrolls.
        if (mTabLayout != null && !mMediaFolder) {
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.playlist)).setTag(MediaType.Playlist));
            if (SharedApplication.isFullVersion()) {
                mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.album)).setTag(MediaType.Album));
            }
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.genre)).setTag(MediaType.Genre));
            if (SharedApplication.isFullVersion()) {
                mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.song)).setTag(MediaType.Song));
            }
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.folder)).setTag(MediaType.Folder));

            if (mTabLayout.getTabCount() > 4) {
                mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }

            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Each tab's tag holds its MediaType, set when the tab was added.
                    MediaType mediaType = (MediaType) tab.getTag();

                    // Only a real change of type reloads the list; the search query is then
                    // cleared so the old filter does not apply to the new items.
                    if (mediaType != mMediaType) {
                        mMediaType = mediaType;
                        mListAdapter.setListItems(getListItems());
                        mSearchView.setQuery(null, true);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reload media list
                    mListAdapter.setListItems(getListItems());
                    if (mSearchView != null) {
                        mSearchView.setQuery(null, true);
                    }
                }
            });

            // Select current media type
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);

                if (tab != null && mMediaType == tab.getTag()) {
                    tab.select();
                    break;
                }
            }
        }

        updateToolbar();

        return view;
    }

    @Override
    protected ArrayList<ListItem> getListItems() {
        // Without read permission for external storage the list stays empty rather than null.
        ArrayList<ListItem> listItems = new ArrayList<>();
        // Media is only listed when external storage can be read
        if (SharedApplication.hasReadExternalStoragePermission()) {

            ArrayList<Media> media;
            if (mMediaFolder) {
                media = MediaHelper.getAllMediaFolders();
            } else {
                media = MediaHelper.getAllMediaItems(mMediaType);
            }

            // Two songs with exactly the same title are ordered by artist, ignoring case: "Intro"
            // by "beta" and "Intro" by "Alpha" puts Alpha first. Folders are ordered by headline
            // and everything else by title, also ignoring case. The title match is case-sensitive,
            // so "Intro" and "intro" fall through to the title branch and compare equal.
            Collections.sort(media, new Comparator<Media>() {
                @Override
                public int compare(Media lhs, Media rhs) {
                    if (lhs instanceof Song && lhs.getTitle().equals(rhs.getTitle())) {
                        return lhs.getArtist().compareToIgnoreCase(rhs.getArtist());
                    } else if (mMediaType == MediaType.Folder) {
                        // Folders are sorted by headline
                        return lhs.getHeadlineLeft().compareToIgnoreCase(rhs.getHeadlineLeft());
                    } else {
                        return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    }
                }
            });

            listItems.addAll(media);
        }
        return listItems;
    }

    /**
     * Must be set before the user picks, or item clicks do nothing.
     */
    public void setMediaSelectedListener(MediaSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onListItemClick(ListItem listItem) {
        // Without a listener a click neither reports nor closes the dialog.
        if (listItem instanceof Media) {

            if (mListener != null) {
                mListener.onMediaSelected((Media) listItem);
                // Focus is cleared from the search view before the dialog is popped.
                mSearchView.clearFocus();
                getSharedActivity().popDialogFragment();
            }
        }
    }

    @Override
    public String getToolbarTitle() {
        // Fills the pick_x pattern with either the media-folder or the media string, depending on
        // the mode.
        return String.format(Locale.getDefault(), SharedApplication.getContext().getString(R.string.pick_x),
                mMediaFolder ? SharedApplication.getContext().getString(R.string.media_folder)
                        : SharedApplication.getContext().getString(R.string.media));
    }

    @Override
    protected Drawable getToolbarNavigationIcon() {
        return ContextCompat.getDrawable(getSharedActivity(), R.drawable.ic_action_close_dark);
    }

    @Override
    protected View.OnClickListener getToolbarNavigationOnClickListener(ListFragment listFragment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedActivity().popDialogFragment();
            }
        };
    }

    @Override
    protected Menu getToolbarMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.menu_media);
        // Clear is always shown, and help follows the user's setting.
        SharedApplication.setMenuItemVisible(toolbar.getMenu(), R.id.menu_clear, true);
        SharedApplication.setMenuItemVisible(toolbar.getMenu(), R.id.menu_help, Settings.getInstance().isShowHelp());

        // Kept in a field because the tab listeners and item clicks reset its query and focus.
        mSearchView = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterList(query);
                // Returning false leaves the search view's own handling of the event in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes filter only while the search view is expanded, so changes made
                // while it is iconified leave the list alone.
                if (!mSearchView.isIconified()) {
                    filterList(newText);
                }
                return false;
            }
        });

        return super.getToolbarMenu(toolbar);
    }

    private void filterList(String newText) {
        // The query is lower-cased before it reaches the adapter's filter.
        mListAdapter.filterList(newText.toLowerCase());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_clear) {
            if (mListener != null) {
                // A null selection tells the listener that the current media was cleared; the
                // dialog closes even when no listener is set.
                mListener.onMediaSelected(null);
            }
            getSharedActivity().popDialogFragment();
            return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public CharSequence getHelpMessage() {
        // The help text depends on whether a listener is set and on folder mode.
        return HelpHelper.getHelpMessageForMedia(mListener, mMediaFolder);
    }

    @Override
    public boolean onCreateActionModeMenu(MenuInflater inflater, Menu menu, ListItem listItem) {
        inflater.inflate(R.menu.menu_media_action, menu);
        // Set menu play visibility
        SharedApplication.setMenuItemVisible(menu, R.id.menu_play,
                MediaHelper.canPreviewMediaItem((Media) listItem));
        return super.onCreateActionModeMenu(inflater, menu, listItem);
    }

    @Override
    public boolean onActionModeItemClicked(ActionMode mode, MenuItem item, ListItem listItem) {
        // Only Media items handle play here; every other case goes to the base class.
        if (listItem instanceof Media) {
            if (item.getItemId() == R.id.menu_play) {
                // Preview media item
                MediaHelper.previewMediaItem((Media) listItem, getSharedActivity());
                return true;
            }
        }
        return super.onActionModeItemClicked(mode, item, listItem);
    }
}
