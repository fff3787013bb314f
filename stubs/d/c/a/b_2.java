package d.c.a;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the saved-state bridge (com.livefront.bridge.Bridge under its minified name):
 * c initializes it with the handler, f saves a target's state in memory and leaves only a key in
 * the outgoing bundle, e restores it from that key, b clears what was kept for a target.
 */
public final class b_2 {
    private static final String KEY = "bridge-state-id";
    private static final Map<String, Bundle> states = new HashMap<>();
    private static final Map<Object, String> ids = new HashMap<>();
    private static d_2 handler;

    private b_2() {}

    public static void c(Context context, d_2 savedStateHandler) {
        handler = savedStateHandler;
    }

    public static void f(Object target, Bundle outState) {
        String id = ids.get(target);
        if (id == null) {
            id = UUID.randomUUID().toString();
            ids.put(target, id);
        }
        Bundle state = new Bundle();
        handler.a(target, state);
        states.put(id, state);
        outState.putString(KEY, id);
    }

    public static void e(Object target, Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        String id = savedInstanceState.getString(KEY);
        Bundle state = id == null ? null : states.get(id);
        if (state == null) return;
        ids.put(target, id);
        handler.b(target, state);
    }

    public static void b(Object target) {
        String id = ids.remove(target);
        if (id != null) states.remove(id);
    }
}
