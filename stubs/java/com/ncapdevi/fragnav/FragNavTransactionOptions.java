package com.ncapdevi.fragnav;

import androidx.fragment.app.FragmentTransaction;

/**
 * Replacement for the fragment navigation library, which no registry serves: the animations and
 * the transition that a FragNavController transaction uses.
 */
public class FragNavTransactionOptions {
    int mEnterAnimation;
    int mExitAnimation;
    int mPopEnterAnimation;
    int mPopExitAnimation;
    int mTransition = FragmentTransaction.TRANSIT_NONE;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final FragNavTransactionOptions mOptions = new FragNavTransactionOptions();

        public Builder customAnimations(int enter, int exit, int popEnter, int popExit) {
            mOptions.mEnterAnimation = enter;
            mOptions.mExitAnimation = exit;
            mOptions.mPopEnterAnimation = popEnter;
            mOptions.mPopExitAnimation = popExit;
            return this;
        }

        /**
         * Takes one of the FragmentTransaction.TRANSIT_* constants, as the callers pass.
         */
        public Builder transitionStyle(int transition) {
            mOptions.mTransition = transition;
            return this;
        }

        public FragNavTransactionOptions build() {
            return mOptions;
        }
    }
}
