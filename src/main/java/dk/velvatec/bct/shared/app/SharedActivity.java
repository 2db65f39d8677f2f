/*
 * Base activity that hosts a bottom tab bar over four master fragment stacks managed by a
 * FragNavController and, when the layout has a detail container, a detail NavigationFragment held
 * by SharedApplication. onCreate applies the night mode from settings, restores the current
 * session, builds the controller, wires tab selection, restores the selected tab and rebuilds the
 * detail pane. Bar positions differ from stack indices because the template and log tabs can be
 * hidden, and getAdjustedTabPosition maps the one to the other. The activity also keeps the dialog
 * stack in step with SharedApplication, routes back presses, asks for the storage permission, and
 * reacts to events delivered by NotificationCenter, for which getListeners collects the fragments.
 * Subclasses supply isLicensed.
 */
package dk.velvatec.bct.shared.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.ncapdevi.fragnav.FragNavController;
import com.ncapdevi.fragnav.FragNavTransactionOptions;

import dk.velvatec.bct.shared.R;
import dk.velvatec.bct.shared.enums.ElementAction;
import dk.velvatec.bct.shared.enums.SessionAction;
import dk.velvatec.bct.shared.enums.SettingsAction;
import dk.velvatec.bct.shared.enums.TemplateMode;
import dk.velvatec.bct.shared.fragments.ListFragment;
import dk.velvatec.bct.shared.fragments.LogListFragment;
import dk.velvatec.bct.shared.fragments.NavigationFragment;
import dk.velvatec.bct.shared.fragments.SequenceFragment;
import dk.velvatec.bct.shared.fragments.SessionFragment;
import dk.velvatec.bct.shared.fragments.SessionListFragment;
import dk.velvatec.bct.shared.fragments.SettingsFragment;
import dk.velvatec.bct.shared.fragments.TemplateFragment;
import dk.velvatec.bct.shared.fragments.TemplateListFragment;
import dk.velvatec.bct.shared.helpers.MediaHelper;
import dk.velvatec.bct.shared.interfaces.ElementChangedListener;
import dk.velvatec.bct.shared.interfaces.SessionChangedListener;
import dk.velvatec.bct.shared.interfaces.SettingsChangedListener;
import dk.velvatec.bct.shared.model.Element;
import dk.velvatec.bct.shared.model.Session;
import dk.velvatec.bct.shared.model.Settings;
import dk.velvatec.bct.shared.model.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public abstract class SharedActivity extends AppCompatActivity implements SessionChangedListener, ElementChangedListener, SettingsChangedListener {
    /**
     * Root fragments in controller order: 0 sessions, 1 templates, 2 log, 3 settings;
     * getAdjustedTabPosition and showDetailFragment use these indices no matter which tabs the bar
     * shows.
     */
    private ArrayList<Fragment> mMasterFragments;

    /**
     * Set in onCreate from whether the inflated layout has fragment_detail; push, pop, back and
     * tab switching all branch on it.
     */
    private boolean mIsMasterDetail;
    private FragNavController mMasterFragNavController;
    /**
     * Saved as its id under "SessionId" in onSaveInstanceState and looked up again in onCreate.
     */
    private Session mCurrentSession;
    private AHBottomNavigation mBottomNavigation;

    private void setupMasterFragments() {
        mMasterFragments = new ArrayList<>();
        mMasterFragments.add(SessionListFragment.newInstance());
        mMasterFragments.add(TemplateListFragment.newInstance(TemplateMode.ShowTemplates));
        mMasterFragments.add(LogListFragment.newInstance());
        mMasterFragments.add(SettingsFragment.newInstance());
    }

    public boolean isMasterDetail() {
        return mIsMasterDetail;
    }

    /**
     * A null session only clears the field; otherwise MediaHelper.getValidSongs is called for each
     * step whose applicable media is not the empty string.
     */
    public void setCurrentSession(@Nullable Session session) {
        mCurrentSession = session;
        if (session != null) {
            for (Step step : session.getSequence()) {
                if (!step.getApplicableMedia().equals("")) {
                    MediaHelper.getValidSongs(step, false, false);
                }
            }
        }
    }

    @Nullable
    public Session getCurrentSession() {
        return mCurrentSession;
    }

    /**
     * The bar position is saved, not the stack index, so onCreate must map it through
     * getAdjustedTabPosition again; both fields used here are set in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMasterFragNavController.onSaveInstanceState(outState);
        if (mCurrentSession != null) {
            outState.putLong("SessionId", mCurrentSession.getId());
        }
        outState.putInt("BottomNavigationItem", mBottomNavigation.getCurrentItem());
    }

    /**
     * Order: the top dialog first, then in single pane the top master ListFragment, in
     * master-detail the detail top and then the master top; only if none reports handled does the
     * default behaviour run.
     */
    @Override
    public void onBackPressed() {
        // get the appropriate current fragment
        boolean handled = false;

        Fragment topDialogFragment = SharedApplication.getTopDialogFragment();
        if (topDialogFragment != null) {
            // ListFragment dialogs decide for themselves; any other dialog is simply popped.
            if (topDialogFragment instanceof ListFragment) {
                ListFragment listFragment = (ListFragment)topDialogFragment;
                handled = listFragment.onBackPressed();
            } else {
                popDialogFragment();
                handled = true;
            }
        } else if (!isMasterDetail()) {
            Fragment currentFragment = getTopFragment();
            if (currentFragment instanceof ListFragment) {
                ListFragment listFragment = (ListFragment)currentFragment;
                handled = listFragment.onBackPressed();
            }
        } else {
            Fragment detailFragment = SharedApplication.getCurrentDetailFragment().getTopFragment();
            // A SequenceFragment in the detail pane is skipped, so back while a session's sequence
            // shows is passed to the master stack instead.
            if (detailFragment instanceof ListFragment && !(detailFragment instanceof SequenceFragment)) {
                ListFragment detailListFragment = (ListFragment)detailFragment;
                handled = detailListFragment.onBackPressed();
            } else {
                Fragment masterFragment = getTopFragment();
                // At the master root nothing is handled here, so the default back behaviour runs.
                if (!mMasterFragNavController.isRootFragment() && masterFragment instanceof ListFragment ) {
                    ListFragment masterListFragment = (ListFragment)masterFragment;
                    handled = masterListFragment.onBackPressed();
                }
            }
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    /**
     * In master-detail, a fragment pushed from the session list goes onto the master stack and the
     * detail pane gets a SequenceFragment for getCurrentSession, so the current session must be
     * set before this call; any other fragment goes to the detail pane.
     */
    public void pushFragment(ListFragment rootFragment, ListFragment fragment) {
        if (!isMasterDetail()) {
            mMasterFragNavController.pushFragment(fragment);
        } else {
            if (rootFragment instanceof SessionListFragment) { // session was clicked
                mMasterFragNavController.pushFragment(fragment);
                fragment = SequenceFragment.newInstance(getCurrentSession()); // show the sequence of the newly selected session in the detail fragment
            }
            SharedApplication.getCurrentDetailFragment().pushFragment(fragment);
        }
        SharedApplication.stopActionMode();
    }

    /**
     * A null fragment is ignored; the master stack is never popped below its root.
     */
    public void popFragment(ListFragment fragment) {
        if (fragment == null) {
            return;
        }

        // get the appropriate frag nav controller, and remove the fragment from it
        if (isMasterDetail() && fragment == SharedApplication.getCurrentDetailFragment().getTopFragment()) {
            SharedApplication.getCurrentDetailFragment().popFragment();
        } else {
            if (!mMasterFragNavController.isRootFragment()) {
                mMasterFragNavController.popFragment();
            }

            // After a master pop in master-detail the detail stack is cleared as well.
            if (isMasterDetail()) {
                SharedApplication.getCurrentDetailFragment().clearStack();
            }
        }
    }

    /**
     * Returns null when the controller has no current stack; Stack.lastElement throws
     * NoSuchElementException on an empty one.
     */
    private Fragment getTopFragment() {
        Stack<Fragment> currentStack = mMasterFragNavController.getCurrentStack();
        if (currentStack != null) {
            return currentStack.lastElement();
        }
        return null;
    }

    /**
     * The dialog is added over android.R.id.content rather than replacing it, gets a back stack
     * entry, and is recorded in SharedApplication's dialog stack that onBackPressed and
     * popDialogFragment consult.
     */
    public void pushDialogFragment(DialogFragment dialogFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.enter_from_bottom, 0);
        ft.add(android.R.id.content, dialogFragment).addToBackStack(null).commit();
        SharedApplication.pushDialogFragment(dialogFragment);

        SharedApplication.stopActionMode();
    }

    /**
     * Does nothing when no dialog is recorded; otherwise removes it, pops SharedApplication's
     * record and the back stack entry added in pushDialogFragment.
     */
    public void popDialogFragment() {
        Fragment topFragment = SharedApplication.getTopDialogFragment();
        if (topFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(0, R.anim.exit_to_bottom);
            ft.remove(topFragment).commit();
            SharedApplication.popDialogFragment();
            fm.popBackStack();
        }
    }

    /**
     * On API 23 and up without the grant, the request is made with code 0 and the method returns;
     * the answer arrives in onRequestPermissionsResult. Below 23, or when already granted, the
     * song list is initialised at once.
     */
    public void requestReadExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                return;
            }
        }
        SharedApplication.setHasReadExternalStoragePermission(true);
        MediaHelper.initializeLocalSongList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // example - requestCode 0, permissions - [android.permission.READ_EXTERNAL_STORAGE], grantResults = [0]
        if (requestCode == 0) {
            // An empty grantResults array, which Android returns for a cancelled request, is
            // treated as denied.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // denied
                SharedApplication.setHasReadExternalStoragePermission(false);
            } else {
                SharedApplication.setHasReadExternalStoragePermission(true);
                MediaHelper.initializeLocalSongList();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Applied before super.onCreate so the activity is created in the chosen mode; the default
        // is only changed when it differs from the current one.
        int nightMode = AppCompatDelegate.getDefaultNightMode();
        switch (SharedApplication.getDBHelper().getSettings().getColorMode()) {
            case System:
                if (nightMode != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
                break;
            case Light:
                if (nightMode != AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                break;
            case Dark:
                if (nightMode != AppCompatDelegate.MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
                break;
        }

        // Restored before super.onCreate, which recreates saved fragments, so they can read the
        // current session; if no session was saved getLong yields 0 and that id is looked up.
        if (savedInstanceState != null) {
            Session session = Session.getById(savedInstanceState.getLong("SessionId"));
            setCurrentSession(session);
        }
        
        super.onCreate(savedInstanceState);
	    // From here on NotificationCenter delivers its events to this instance.
	    SharedApplication.setActivity(this);

        setContentView(R.layout.activity);

        mIsMasterDetail = findViewById(R.id.fragment_detail) != null;
        mBottomNavigation = findViewById(R.id.bottom_navigation);

        setupMasterFragments();
        // The controller receives savedInstanceState and the four root fragments in the order that
        // the stack indices depend on.
        mMasterFragNavController = FragNavController.newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.fragment_master)
                .defaultTransactionOptions(FragNavTransactionOptions.newBuilder()
                        .customAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                                R.anim.enter_from_left, R.anim.exit_to_right)
                        .build())
                .rootFragments(mMasterFragments)
                .build();

        // The bar items must exist before the listener is attached and before the saved bar
        // position is restored below.
        updateTabs();

        // change Fragment on tab change
        mBottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                SharedApplication.stopActionMode();
                if (!wasSelected) {
                    switchTab(getAdjustedTabPosition(position));
                } else {
                    clearStack();
                    if (getTopFragment() instanceof ListFragment) {
                        ListFragment topFragment = (ListFragment)getTopFragment();
                        topFragment.scrollToPosition(0);
                    }
                }
                return true;
            }
        });

        // change Fragment to match active tab
        if (savedInstanceState != null) {
            // A bar position, e.g. with templates hidden and log shown, position 1 maps to stack 2
            // (log).
            int tabIndex = savedInstanceState.getInt("BottomNavigationItem");
            mBottomNavigation.setCurrentItem(tabIndex, false);

            // In master-detail, the template and log stacks are reset and the selected tab becomes
            // current again; the detail pane is rebuilt for it.
            if (isMasterDetail()) {
                mMasterFragNavController.switchTab(1);
                clearStack();
                mMasterFragNavController.switchTab(2);
                clearStack();
                mMasterFragNavController.switchTab(getAdjustedTabPosition(mBottomNavigation.getCurrentItem()));

                showDetailFragment(getAdjustedTabPosition(mBottomNavigation.getCurrentItem()));

                if (mMasterFragNavController.getCurrentStack() != null && mMasterFragNavController.getCurrentStack().size() >= 2) {
                    // show the sequence of the current session in the detail fragment, unless
                    // showDetailFragment above already did so for a session fragment on top
                    if (!(getTopFragment() instanceof SessionFragment)) {
                        SharedApplication.getCurrentDetailFragment().pushFragment(SequenceFragment.newInstance(getCurrentSession()));
                    }
                    // Trims the stack to its root plus one fragment; a stack of 4 pops 2.
                    if (mMasterFragNavController.getCurrentStack().size() > 2) {
                        mMasterFragNavController.popFragments(mMasterFragNavController.getCurrentStack().size() - 2);
                    }
                }
            } else {
                mMasterFragNavController.switchTab(getAdjustedTabPosition(mBottomNavigation.getCurrentItem()));
            }
        } else {
            // On a fresh start only the detail pane for the initial tab is needed.
            if (isMasterDetail()) {
                showDetailFragment(getAdjustedTabPosition(mBottomNavigation.getCurrentItem()));
            }
        }

        // The storage permission is requested only when the subclass reports a license.
        if (isLicensed()) {
            requestReadExternalStoragePermission();
        }
    }

    /**
     * Pops the current stack back to its root fragment.
     */
    private void clearStack() {
        mMasterFragNavController.clearStack(FragNavTransactionOptions.newBuilder()
                .transitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .build());
    }
    
    /**
     * Takes a stack index, not a bar position. Each call makes a new NavigationFragment; the
     * sessions pane gets a title only when no session is current.
     */
    private void showDetailFragment(int position) {
        switch (position) {
            case 0:
                SharedApplication.setCurrentDetailFragment(NavigationFragment.newInstance(getCurrentSession() == null ? getString(R.string.session) : null));
                break;
            case 1:
                SharedApplication.setCurrentDetailFragment(NavigationFragment.newInstance(getString(R.string.template)));
                break;
            case 2:
                SharedApplication.setCurrentDetailFragment(NavigationFragment.newInstance(getString(R.string.log)));
                break;
            case 3:
                SharedApplication.setCurrentDetailFragment(NavigationFragment.newInstance(null));
                break;
        }
        // commitNow attaches the detail fragment at once, so the SequenceFragment push below has a
        // live fragment to push onto.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, SharedApplication.getCurrentDetailFragment()).commitNow();
        
        if (getTopFragment() instanceof SessionFragment) { // just swapped to sessions, if we have a session, push the sequence to the stack
            SharedApplication.getCurrentDetailFragment().pushFragment(SequenceFragment.newInstance(getCurrentSession()));
        }
    }
    
    /**
     * Switches stack without a transition and, in master-detail, rebuilds the detail pane for that
     * stack.
     */
    private void switchTab(int position) {
        mMasterFragNavController.switchTab(position, FragNavTransactionOptions.newBuilder()
                .transitionStyle(FragmentTransaction.TRANSIT_NONE)
                .build());

        if (isMasterDetail()) {
            showDetailFragment(position);
        }
    }

    /**
     * Takes fragments from every controller stack, not just the visible one, skipping null stacks,
     * keeps those matching type, then adds the detail pane's matches in master-detail.
     */
    List<Fragment> getListeners(Class type) {
        ArrayList<Fragment> listeners = new ArrayList<>();

        Stack<Fragment> allFragments = new Stack<>();
        for (int i = 0; i < mMasterFragNavController.getSize(); i++) {
            if (mMasterFragNavController.getStack(i) != null) {
                allFragments.addAll(mMasterFragNavController.getStack(i));
            }
        }

        for (Fragment fragment : allFragments) {
            if (type.isInstance(fragment)) {
                listeners.add(fragment);
            }
        }

        if (isMasterDetail() && SharedApplication.getCurrentDetailFragment() != null) {
            listeners.addAll(SharedApplication.getCurrentDetailFragment().getListeners(type));
        }

        return listeners;
    }

    @Override
    public void elementChanged(ElementAction action, Element element) {
        // Renamed refreshes the toolbar of a template on top: its own in single pane, the detail
        // NavigationFragment's in master-detail. Deleted clears the detail stack while the
        // template list is on top; other actions are ignored.
        switch (action) {
            case Renamed:
                if (!isMasterDetail() && getTopFragment() instanceof TemplateFragment) {
                    TemplateFragment templateFragment = (TemplateFragment)getTopFragment();
                    templateFragment.updateToolbar();
                } else if (isMasterDetail() && SharedApplication.getCurrentDetailFragment().getTopFragment() instanceof TemplateFragment) {
                    NavigationFragment navigationFragment = SharedApplication.getCurrentDetailFragment();
                    navigationFragment.updateToolbar();
                }
                break;
            case Deleted:
                if (isMasterDetail() && getTopFragment() instanceof TemplateListFragment) {
                    NavigationFragment navigationFragment = SharedApplication.getCurrentDetailFragment();
                    navigationFragment.clearStack();
                }
                break;
        }
    }

    @Override
    public void settingsChanged(SettingsAction action) {
        switch (action) {
            case ColorModeChanged:
                // recreate everything
                recreate();
                break;
            case ShowTemplatesChanged:
                // The offset is +1 when the tab was added and -1 when removed, applied to the
                // bar's current item after the rebuild.
                updateTabs(Settings.getInstance().isShowTemplates() ? 1 : -1);
                break;
            case ShowLogChanged:
                updateTabs(Settings.getInstance().isShowLog() ? 1 : -1);
                break;
            case ShowHelpChanged: // force recreation of the menu to show/hide the help item
                supportInvalidateOptionsMenu();
                break;
            case DatabaseRestored:
                // Clears the first three stacks and ends on stack 3, matching the settings bar
                // item selected below.
                resetFragments();

                // rebuild the tabs and select the settings tab
                updateTabs();
                // Settings is always the last bar position.
                mBottomNavigation.setCurrentItem(mBottomNavigation.getItemsCount() - 1, false);

                setCurrentSession(null);
                break;
        }
    }

    @Override
    public void sessionChanged(final SessionAction action, Session session) {
        // Only Restored is handled: the detail pane for stack 0 is rebuilt; other actions are
        // ignored.
        switch (action) {
            case Restored:
                // rebuild the detail fragment for the sessions tab
                if (isMasterDetail()) {
                    showDetailFragment(0);
                }
                break;
        }
    }
    
    private void resetFragments() {
        // clear the stacks of the first three tabs and end on the settings tab
        for (int i = 0; i < 3; i++) {
            // Each stack must be made current before clearStack, which works on the current stack
            // only.
            mMasterFragNavController.switchTab(i);
            clearStack();
        }
        mMasterFragNavController.switchTab(3);
    }

    /**
     * Sessions and settings are added on every call; templates and log follow the settings. With
     * four items titles show only on the active one, with three or fewer on all.
     */
    private void updateTabs() {
        Settings settings = Settings.getInstance();

        mBottomNavigation.removeAllItems();
        mBottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.sessions), R.drawable.ic_tab_sessions_light));
        if (settings.isShowTemplates()) {
            mBottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.templates), R.drawable.ic_tab_templates_light));
        }
        if (settings.isShowLog()) {
            mBottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.log), R.drawable.ic_tab_log_light));
        }
        mBottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.settings), R.drawable.ic_tab_settings_light));

        if (mBottomNavigation.getItemsCount() > 3) {
            mBottomNavigation.setTitleState(AHBottomNavigation.TitleState.SHOW_WHEN_ACTIVE);
        } else {
            mBottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        }
    }

    private void updateTabs(int offset) {
        updateTabs();
        mBottomNavigation.setCurrentItem(mBottomNavigation.getCurrentItem() + offset, false);
    }

    /**
     * Maps a bar position to a stack index. With templates hidden and log shown: 1 gives 2 and 2
     * gives 3; with both hidden, 1 gives 3. Any position outside 0–3 gives 0.
     */
    private int getAdjustedTabPosition(int position) {
        Settings settings = Settings.getInstance();
        int showTemplates = settings.isShowTemplates() ? 1 : 0;
        int showLog = settings.isShowLog() ? 1 : 0;

        switch (position) {
            case 0: // sessions
                return 0; // always first item
            case 1: // templates, then log, then settings
                if (showTemplates > 0) {
                    return 1;
                } else if (showLog > 0) {
                    return 2;
                } else {
                    return 3;
                }
            case 2: // log, then settings
                if (showTemplates + showLog == 2) {
                    return 2;
                } else {
                    return 3;
                }
            case 3: // settings
                return 3; // always last item
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        MediaHelper.dismissRefreshProgressDialog();
        super.onDestroy();
    }

    /**
     * Decides at the end of onCreate whether the storage permission is requested.
     */
    protected abstract boolean isLicensed();
}
