package com.github.florent37.viewanimator;

/**
 * Stand-in for the ViewAnimator library (not served here): its listener types.
 */
public interface AnimationListener {
    interface Stop {
        void onStop();
    }
}
