// Stands for the analytics implementation behind the measurement wrapper; it keeps what it is given.
package c.a.a.b.g.h;

import android.os.Bundle;

import com.google.android.gms.measurement.internal.x5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class i0 {
    private final Map<String, List<Bundle>> conditionalProperties = new HashMap<>();
    private final Map<String, Map<String, Object>> userProperties = new HashMap<>();
    private final List<String> eventNames = new ArrayList<>();
    private final List<x5> listeners = new ArrayList<>();
    private final List<Bundle> bundles = new ArrayList<>();
    private boolean enabled = true;

    /** Stores a conditional user property bundle under scope and name. */
    public void z(String scope, String name, Bundle extras) {
        conditionalProperties.computeIfAbsent(scope + ":" + name, k -> new ArrayList<>()).add(extras);
    }

    /** Lists the conditional user property bundles stored under scope and name. */
    public List<Bundle> A(String scope, String name) {
        return new ArrayList<>(conditionalProperties.getOrDefault(scope + ":" + name, Collections.emptyList()));
    }

    /** How many events of that name were logged. */
    public int d(String name) {
        return Collections.frequency(eventNames, name);
    }

    /** The user properties of the scope whose names start with the given name (all for null). */
    public Map<String, Object> b(String scope, String name, boolean flag) {
        Map<String, Object> found = new HashMap<>();
        for (Map.Entry<String, Object> e : userProperties.getOrDefault(scope, Collections.emptyMap()).entrySet()) {
            if (name == null || e.getKey().startsWith(name)) {
                found.put(e.getKey(), e.getValue());
            }
        }
        return found;
    }

    /** Logs an event while measurement is enabled. */
    public void w(String scope, String name, Bundle extras) {
        if (enabled) {
            eventNames.add(name);
        }
    }

    public void u(x5 listener) {
        listeners.add(listener);
    }

    public void y(Bundle bundle) {
        bundles.add(bundle);
    }

    public void x(String scope, String name, Object value, boolean flag) {
        userProperties.computeIfAbsent(scope, k -> new HashMap<>()).put(name, value);
    }

    /** Turns measurement on or off. */
    public void e(boolean flag) {
        enabled = flag;
    }
}
