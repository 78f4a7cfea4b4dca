// Stand-in for the torn framework's Preferences: a node of the program's settings, stored through java.util.prefs
// (user root, node "solviTix/prefs"), one instance per path, with change listeners per key.
package torn.prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

public class Preferences {
    private static final Map<String, Preferences> nodes = new HashMap<>();

    private final String path;
    private final java.util.prefs.Preferences store;
    private final NodeDescription metaData = new NodeDescription(this);
    private final Map<String, List<PreferenceChangeListener>> listeners = new HashMap<>();

    private Preferences(String path) {
        this.path = path;
        store = java.util.prefs.Preferences.userRoot().node("solviTix/prefs" + (path.equals("/") ? "" : path));
    }

    public static Preferences getGlobalInstance() {
        return forPath("/");
    }

    private static synchronized Preferences forPath(String path) {
        return nodes.computeIfAbsent(path, Preferences::new);
    }

    // An absolute path ("/gui/editor") or one relative to this node.
    public Preferences node(String path) {
        String p = path.startsWith("/") ? path : (this.path.equals("/") ? "/" : this.path + "/") + path;
        return forPath(p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p);
    }

    public NodeDescription getMetaData() {
        return metaData;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String[] childrenNames() {
        try {
            String[] names = store.childrenNames();
            Arrays.sort(names);
            return names;
        } catch (BackingStoreException e) {
            return new String[0];
        }
    }

    public String getString(String key) {
        return store.get(key, "");
    }

    public String getString(String key, String defaultValue) {
        return store.get(key, defaultValue);
    }

    // A null value removes the key.
    public void putString(String key, String value) {
        if (value == null)
            store.remove(key);
        else
            store.put(key, value);
        fireChange(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return store.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        store.putBoolean(key, value);
        fireChange(key, value);
    }

    public int getInt(String key, int defaultValue) {
        return store.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        store.putInt(key, value);
        fireChange(key, value);
    }

    public void addPreferenceChangeListener(String key, PreferenceChangeListener l) {
        listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(l);
    }

    public void removePreferenceChangeListener(String key, PreferenceChangeListener l) {
        List<PreferenceChangeListener> list = listeners.get(key);
        if (list != null)
            list.remove(l);
    }

    private void fireChange(String key, Object value) {
        List<PreferenceChangeListener> list = listeners.get(key);
        if (list == null)
            return;
        PreferenceChangeEvent e = new PreferenceChangeEvent(this, key, value);
        for (PreferenceChangeListener l : list.toArray(new PreferenceChangeListener[0]))
            l.preferenceChange(e);
    }
}
