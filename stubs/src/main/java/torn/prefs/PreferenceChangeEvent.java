// Stand-in for the torn framework's PreferenceChangeEvent: a key of a Preferences node got a new value.
package torn.prefs;

import java.util.EventObject;

public class PreferenceChangeEvent extends EventObject {
    private final String key;
    private final Object newValue;

    public PreferenceChangeEvent(Preferences node, String key, Object newValue) {
        super(node);
        this.key = key;
        this.newValue = newValue;
    }

    public String getKey() {
        return key;
    }

    public Object getNewValue() {
        return newValue;
    }
}
