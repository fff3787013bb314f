package com.livefront.bridge;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the saved-state bridge (com.livefront.bridge.Bridge): initialize sets the handler,
 * saveInstanceState saves a target's state in memory and leaves only a key in the outgoing bundle,
 * restoreInstanceState restores it from that key, clear drops what was kept for a target.
 */
public final class Bridge {
    private static final String KEY = "bridge-state-id";
    /**
     * Kept in memory only, so it is lost with the process; the library also writes state to disk.
     */
    private static final Map<String, Bundle> states = new HashMap<>();
    private static final Map<Object, String> ids = new HashMap<>();
    private static SavedStateHandler handler;

    private Bridge() {}

    public static void initialize(Context context, SavedStateHandler savedStateHandler) {
        handler = savedStateHandler;
    }

    public static void saveInstanceState(Object target, Bundle outState) {
        String id = ids.get(target);
        if (id == null) {
            id = UUID.randomUUID().toString();
            ids.put(target, id);
        }
        Bundle state = new Bundle();
        handler.saveInstanceState(target, state);
        states.put(id, state);
        outState.putString(KEY, id);
    }

    public static void restoreInstanceState(Object target, Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        String id = savedInstanceState.getString(KEY);
        Bundle state = id == null ? null : states.get(id);
        if (state == null) return;
        ids.put(target, id);
        handler.restoreInstanceState(target, state);
    }

    public static void clear(Object target) {
        String id = ids.remove(target);
        if (id != null) states.remove(id);
    }
}
