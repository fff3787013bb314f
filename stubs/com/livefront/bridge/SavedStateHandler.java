package com.livefront.bridge;

import android.os.Bundle;

/**
 * Stand-in for the saved-state bridge's SavedStateHandler (com.livefront.bridge.SavedStateHandler):
 * saveInstanceState saves a target's state into a bundle, restoreInstanceState restores it from one.
 */
public interface SavedStateHandler {
    void saveInstanceState(Object target, Bundle state);

    void restoreInstanceState(Object target, Bundle state);
}
