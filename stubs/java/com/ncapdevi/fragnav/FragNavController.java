package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

/**
 * Replacement for the fragment navigation library, which no registry serves: one fragment stack
 * per tab in one container. Only the top fragment of the selected tab is attached; the others are
 * detached and keep their state. The tags of every stack are saved so that the stacks and the
 * selected tab come back after the activity is recreated.
 */
public class FragNavController {
    private static final String KEY_SELECTED_TAB = "FragNavSelectedTab";
    private static final String KEY_STACK = "FragNavStack";

    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private final FragNavTransactionOptions mDefaultOptions;
    private final List<Stack<Fragment>> mStacks = new ArrayList<>();
    private int mSelectedTab;

    private FragNavController(Builder builder) {
        mFragmentManager = builder.mFragmentManager;
        mContainerId = builder.mContainerId;
        mDefaultOptions = builder.mDefaultOptions != null ? builder.mDefaultOptions : new FragNavTransactionOptions();
        Bundle savedState = builder.mSavedInstanceState;

        for (int i = 0; i < builder.mRootFragments.size(); i++) {
            Stack<Fragment> stack = new Stack<>();
            ArrayList<String> tags = savedState != null ? savedState.getStringArrayList(KEY_STACK + i) : null;
            if (tags != null) {
                for (String tag : tags) {
                    Fragment fragment = tag != null ? mFragmentManager.findFragmentByTag(tag) : null;
                    if (fragment != null) {
                        stack.push(fragment);
                    }
                }
            }
            if (stack.isEmpty()) {
                stack.push(builder.mRootFragments.get(i));
            }
            mStacks.add(stack);
        }

        if (savedState != null) {
            mSelectedTab = savedState.getInt(KEY_SELECTED_TAB);
        } else {
            mSelectedTab = 0;
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            show(transaction, mStacks.get(0).peek());
            transaction.commit();
        }
    }

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    public void pushFragment(Fragment fragment) {
        FragmentTransaction transaction = beginTransaction(mDefaultOptions, false);
        transaction.detach(getCurrentStackInternal().peek());
        show(transaction, fragment);
        transaction.commit();
        getCurrentStackInternal().push(fragment);
    }

    public void popFragment() {
        popFragments(1, mDefaultOptions);
    }

    public void popFragments(int depth) {
        popFragments(depth, mDefaultOptions);
    }

    public void clearStack(FragNavTransactionOptions options) {
        popFragments(getCurrentStackInternal().size() - 1, options);
    }

    private void popFragments(int depth, FragNavTransactionOptions options) {
        Stack<Fragment> stack = getCurrentStackInternal();
        // the root fragment of a tab is never popped
        depth = Math.min(depth, stack.size() - 1);
        // Popping at the root, or asking for a depth of zero or less, quietly does nothing in this
        // stub, and a depth larger than the stack is cut down to leave the root. The FragNav
        // library instead throws an UnsupportedOperationException for a pop at the root or a depth
        // below one.
        if (depth <= 0) {
            return;
        }
        FragmentTransaction transaction = beginTransaction(options, true);
        for (int i = 0; i < depth; i++) {
            transaction.remove(stack.pop());
        }
        show(transaction, stack.peek());
        transaction.commit();
    }

    public void switchTab(int index) {
        switchTab(index, null);
    }

    public void switchTab(int index, FragNavTransactionOptions options) {
        // A tab index outside the stacks is quietly ignored in this stub, while the FragNav
        // library throws an IndexOutOfBoundsException for a tab that was not set up.
        if (index == mSelectedTab || index < 0 || index >= mStacks.size()) {
            return;
        }
        FragmentTransaction transaction = beginTransaction(options, false);
        transaction.detach(getCurrentStackInternal().peek());
        mSelectedTab = index;
        show(transaction, getCurrentStackInternal().peek());
        transaction.commit();
    }

    public boolean isRootFragment() {
        return getCurrentStackInternal().size() <= 1;
    }

    public Stack<Fragment> getCurrentStack() {
        return getStack(mSelectedTab);
    }

    @SuppressWarnings("unchecked")
    public Stack<Fragment> getStack(int index) {
        if (index < 0 || index >= mStacks.size()) {
            return null;
        }
        return (Stack<Fragment>) mStacks.get(index).clone();
    }

    public int getSize() {
        return mStacks.size();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_SELECTED_TAB, mSelectedTab);
        for (int i = 0; i < mStacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment fragment : mStacks.get(i)) {
                tags.add(fragment.getTag());
            }
            outState.putStringArrayList(KEY_STACK + i, tags);
        }
    }

    private Stack<Fragment> getCurrentStackInternal() {
        return mStacks.get(mSelectedTab);
    }

    private FragmentTransaction beginTransaction(FragNavTransactionOptions options, boolean pop) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (options != null) {
            if (pop) {
                transaction.setCustomAnimations(options.mPopEnterAnimation, options.mPopExitAnimation);
            } else {
                transaction.setCustomAnimations(options.mEnterAnimation, options.mExitAnimation);
            }
            transaction.setTransition(options.mTransition);
        }
        return transaction;
    }

    /**
     * Attaches a fragment that was shown before, or adds one that is new to the container.
     */
    private void show(FragmentTransaction transaction, Fragment fragment) {
        if (fragment.getTag() != null) {
            transaction.attach(fragment);
        } else {
            transaction.add(mContainerId, fragment, UUID.randomUUID().toString());
        }
    }

    public static class Builder {
        private final Bundle mSavedInstanceState;
        private final FragmentManager mFragmentManager;
        private final int mContainerId;
        private FragNavTransactionOptions mDefaultOptions;
        private List<Fragment> mRootFragments = new ArrayList<>();

        private Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            mSavedInstanceState = savedInstanceState;
            mFragmentManager = fragmentManager;
            mContainerId = containerId;
        }

        public Builder defaultTransactionOptions(FragNavTransactionOptions options) {
            mDefaultOptions = options;
            return this;
        }

        public Builder rootFragments(List<Fragment> rootFragments) {
            mRootFragments = rootFragments;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }
}
