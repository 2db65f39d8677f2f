/*
 * Hosts a stack of child list fragments in a container and shows a "no object selected" toolbar
 * and message while that stack is empty. pushFragment and popFragment change the child back stack,
 * and a back-stack listener set in onCreate calls setDisplayMode after each change to switch
 * between the placeholder and the container. getTopFragment and getListeners let callers reach the
 * pushed fragments.
 */
package dk.velvatec.bct.shared.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.velvatec.bct.shared.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NavigationFragment extends ListFragment {

    private FrameLayout mFragmentContainer;
    private Toolbar mNoObjectToolbar;
    private TextView mNoObjectTextView;
    /**
     * Name inserted into the placeholder message; without it the layout's own text stays.
     */
    private String mObjectType;

    public static NavigationFragment newInstance(String objectType) {
        NavigationFragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putString("ObjectType", objectType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mObjectType = getArguments().getString("ObjectType");
        }
        super.onCreate(savedInstanceState);

        // Set observer that listens for fragment change
        getChildFragmentManager().addOnBackStackChangedListener(new
                                                                        FragmentManager.OnBackStackChangedListener() {
                                                                            @Override
                                                                            public void onBackStackChanged() {
                                                                                setDisplayMode();
                                                                            }
                                                                        });
    }

    @Override
    protected int getLayout() {
        return R.layout.navigation_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout directly instead of using super
        View view = inflater.inflate(getLayout(), container, false);

        // mToolbar is the inherited field that the base class's toolbar methods work with.
        mToolbar = view.findViewById(R.id.toolbar);
        mNoObjectToolbar = view.findViewById(R.id.no_x_toolbar);
        mFragmentContainer = view.findViewById(R.id.fragment_container);
        mNoObjectTextView = view.findViewById(R.id.no_x_selected);

        // Sets the first state from the current back stack, since the listener fires only on later
        // changes.
        setDisplayMode();

        if (mObjectType != null) {
            mNoObjectTextView.setText(String.format(Locale.getDefault(), getString(R.string.no_x_selected), mObjectType));
        }


        return view;
    }

    private void setDisplayMode() {
        // True once at least one child has been pushed: the container is shown and the placeholder
        // toolbar and text are hidden.
        boolean rootSelected = getChildFragmentManager().getBackStackEntryCount() > 0;
        mNoObjectToolbar.setVisibility(rootSelected ? View.GONE : View.VISIBLE);
        mFragmentContainer.setVisibility(rootSelected ? View.VISIBLE : View.GONE);
        mNoObjectTextView.setVisibility(rootSelected ? View.GONE : View.VISIBLE);
    }

    public void pushFragment(ListFragment fragment) {
        // The simple class name is both the fragment tag and the back stack name, so two pushes of
        // one class share a tag. Each push adds one back stack entry, and the commit runs
        // asynchronously.
        String tag = fragment.getClass().getSimpleName();
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void popFragment() {
        // Pops right away, so the display mode updates before this returns.
        getChildFragmentManager().popBackStackImmediate();
    }

    /**
     * Returns child fragments that are instances of the given type, for callers that notify them;
     * the list is empty when this fragment is not attached.
     */
    public List<Fragment> getListeners(Class type) {
        List<Fragment> listeners = new ArrayList<>();
        if (isAdded()) {
            List<Fragment> fragmentList = getChildFragmentManager().getFragments();
            if (fragmentList != null) {
                for (Fragment fragment : fragmentList) {
                    if (type.isInstance(fragment)) {
                        listeners.add(fragment);
                    }
                }
            }
        }
        return listeners;
    }

    public Fragment getTopFragment() {
        if (isAdded()) {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                List<Fragment> fragmentList = getChildFragmentManager().getFragments();
                if (fragmentList != null) {
                    // Uses the entry count minus one as an index into the child list, relying on
                    // one child per entry in push order: after pushing A then B the count is 2 and
                    // index 1 gives B.
                    return fragmentList.get(getChildFragmentManager().getBackStackEntryCount() - 1);
                }
            }
        }
        // With nothing pushed or while detached, this fragment itself counts as the top.
        return this;
    }

    public void clearStack() {
        // Pops one entry at a time until the stack is empty; each pop fires the back stack
        // listener.
        while (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    protected Drawable getToolbarNavigationIcon() {
        // No navigation icon is shown on this toolbar.
        return null;
    }
}
